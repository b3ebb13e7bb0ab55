/*
 * Dagger factory that builds a new Scheduler on each get() from two clocks, a Config, a
 * ContextBackend and the transport provider.
 */
package app.store;

import dagger.internal.Factory;

import javax.inject.Provider;

import time.Clock;

public final class SchedulerFactory implements Factory {
  private final Provider clockProvider;
  private final Provider uptimeProvider;
  private final Provider configProvider;
  private final Provider storeProvider;
  private final Provider transportProvider;
  public SchedulerFactory(Provider clockProvider, Provider uptimeProvider,
      Provider configProvider, Provider storeProvider, Provider transportProvider) {
      this.clockProvider = clockProvider;
      this.uptimeProvider = uptimeProvider;
      this.configProvider = configProvider;
      this.storeProvider = storeProvider;
      this.transportProvider = transportProvider;
  }

  public static  SchedulerFactory create(Provider clockProvider,
       Provider uptimeProvider, Provider configProvider,
       Provider storeProvider, Provider transportProvider) {
    return new SchedulerFactory(clockProvider, uptimeProvider, configProvider, storeProvider, transportProvider);
  }

  public static Scheduler newInstance(Clock wallClock,
      Clock monotonicClock, Object eventFactory,
      Object store, Provider workScheduler) {
    // The config and the store arrive as Object and are cast to Config and ContextBackend here, so
    // a provider that yields another type fails with ClassCastException at this point.
    return new Scheduler(wallClock, monotonicClock, (Config) eventFactory, (ContextBackend) store, workScheduler);
  }

  @Override
  public Scheduler get() {
    // transportProvider is passed as the provider itself, not its value, so the Scheduler decides
    // when to read it; clockProvider supplies the wall clock and uptimeProvider the monotonic one.
    return newInstance((Clock) clockProvider.get(), (Clock) uptimeProvider.get(), configProvider.get(), storeProvider.get(), transportProvider);
  }
}
