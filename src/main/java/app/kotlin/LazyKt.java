/*
 * Static entry points that forward lazy creation to LazyFactory and ready values to LazyImplBase.
 */
package app.kotlin;

import kotlin.jvm.functions.Function0;

public abstract class LazyKt extends LazyImplBase {
    public static Lazy lazy(LazyThreadSafetyMode lazyThreadSafetyMode, Function0 function0) {
        return LazyFactory.lazy(lazyThreadSafetyMode, function0);
    }

    public static Lazy lazy(Function0 function0) {
        return LazyFactory.lazy(function0);
    }

    public static Lazy initialized(Object obj) {
        return LazyImplBase.initialized(obj);
    }
}
