/*
 * Dagger factory for the name from StoreModule.name(), which takes no context; a null result
 * throws NullPointerException, and getInstance returns one shared factory held by InstanceHolder.
 */
package app.store;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NameFactory implements Factory {
  public static String provideName() {
    return (String) Preconditions.checkNotNull(StoreModule.name(), "Cannot return null from a non-@Nullable @Provides method");
  }


  public static NameFactory getInstance() {
    return InstanceHolder.instance;
  }

  @Override
  public String get() {
    return provideName();
  }

  private abstract static class InstanceHolder {
    private static final NameFactory instance = new NameFactory();
  }
}
