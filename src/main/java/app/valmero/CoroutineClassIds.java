/*
 * Holds one FqName for the experimental coroutines Continuation type, created once at class load
 * and returned by its getter.
 */
package app.valmero;

import kotlin.reflect.jvm.internal.impl.name.FqName;

public abstract class CoroutineClassIds {
    private static final FqName continuationClassId = new FqName("kotlin.coroutines.experimental.Continuation");

    public static final FqName getContinuationClassId() {
        return continuationClassId;
    }
}
