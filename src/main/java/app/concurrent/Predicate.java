/*
 * A Kotlin Function1 that also offers a boolean test over any object.
 */
package app.concurrent;

import kotlin.jvm.functions.Function1;

public interface Predicate extends Function1 {
    boolean test(Object obj);
}
