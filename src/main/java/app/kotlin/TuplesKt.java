/*
 * to builds a Pair with a first and b second.
 */
package app.kotlin;

import kotlin.Pair;

public abstract class TuplesKt {
    public static final Pair to(Object a, Object b) {
        return new Pair(a, b);
    }
}
