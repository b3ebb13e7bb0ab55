/*
 * Dagger factory that hands out the Config from StoreModule.config(), which fails with
 * NullPointerException if that is null; getInstance returns one shared factory, created along with
 * its holder class.
 */
package app.store;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ConfigFactory implements Factory {
  public static Config provideConfig() {
    return (Config) Preconditions.checkNotNull(StoreModule.config(), "Cannot return null from a non-@Nullable @Provides method");
  }


  public static ConfigFactory getInstance() {
    return InstanceHolder.instance;
  }

  @Override
  public Config get() {
    return provideConfig();
  }

  private abstract static class InstanceHolder {
    private static final ConfigFactory instance = new ConfigFactory();
  }
}
