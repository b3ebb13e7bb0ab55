/*
 * A Kotlin Function0 that can also report a boolean through isSatisfied.
 */
package app.concurrent;

import kotlin.jvm.functions.Function0;

public interface Guard extends Function0 {
    boolean isSatisfied();
}
