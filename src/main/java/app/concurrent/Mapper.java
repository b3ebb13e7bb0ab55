/*
 * Contract that maps one object to a result, with a Kotlin Function0 passed alongside it.
 */
package app.concurrent;

import kotlin.jvm.functions.Function0;

public interface Mapper {
    Object apply(Object t, Function0 function0);
}
