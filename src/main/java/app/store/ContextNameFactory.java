/*
 * Dagger factory for the backend name: get() reads the context from its provider and passes it to
 * StoreModule.contextName, whose result must not be null.
 */
package app.store;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContextNameFactory implements Factory {
  private final Provider contextProvider;
  public ContextNameFactory(Provider contextProvider) {
      this.contextProvider = contextProvider;
  }

  public static  ContextNameFactory create(Provider contextProvider) {
    return new ContextNameFactory(contextProvider);
  }

  public static String provideName(Context applicationContext) {
    // checkNotNull throws NullPointerException with this message when the module returns null.
    return (String) Preconditions.checkNotNull(StoreModule.contextName(applicationContext), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public String get() {
    return provideName((Context) contextProvider.get());
  }
}
