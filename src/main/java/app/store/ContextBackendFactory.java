/*
 * Dagger factory that builds a new ContextBackend on every get(), using the current values of
 * three providers: the context, a backend name and a version.
 */
package app.store;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContextBackendFactory implements Factory {
  private final Provider contextProvider;
  private final Provider nameProvider;
  private final Provider versionProvider;
  public ContextBackendFactory(Provider contextProvider, Provider nameProvider, Provider versionProvider) {
      this.contextProvider = contextProvider;
      this.nameProvider = nameProvider;
      this.versionProvider = versionProvider;
  }

  public static  ContextBackendFactory create(Provider contextProvider,
       Provider nameProvider, Provider versionProvider) {
    return new ContextBackendFactory(contextProvider, nameProvider, versionProvider);
  }

  public static ContextBackend newInstance(Context applicationContext,
      String backendName, int version) {
    return new ContextBackend(applicationContext, backendName, version);
  }

  @Override
  public ContextBackend get() {
    // Each call reads all three providers again; the version provider must yield a non-null
    // Integer, because it is unboxed to an int here.
    return newInstance((Context) contextProvider.get(), (String) nameProvider.get(), ((Integer) versionProvider.get()).intValue());
  }
}
