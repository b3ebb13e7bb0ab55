/*
 * Adds a factory that wraps a ready value in InitializedValue.
 */
package app.kotlin;

abstract class LazyImplBase extends LazyFactory {
    public static Lazy initialized(Object obj) {
        return new InitializedValue(obj);
    }
}
