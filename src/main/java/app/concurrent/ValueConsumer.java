/*
 * Marks a Kotlin Function1 as a ValueConsumer and adds no members of its own.
 */
package app.concurrent;

import kotlin.jvm.functions.Function1;

public interface ValueConsumer extends Function1 {
}
