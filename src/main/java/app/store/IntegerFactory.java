/*
 * Dagger factory for the version number from StoreModule.version(); get() boxes it, and
 * getInstance returns one shared factory.
 */
package app.store;

import dagger.internal.Factory;

public final class IntegerFactory implements Factory {
  public static int provideInteger() {
    return StoreModule.version();
  }

  public static IntegerFactory getInstance() {
    return InstanceHolder.instance;
  }

  @Override
  public Integer get() {
    return Integer.valueOf(provideInteger());
  }

  private abstract static class InstanceHolder {
    private static final IntegerFactory instance = new IntegerFactory();
  }
}
