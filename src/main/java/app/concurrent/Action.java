/*
 * Marks a Kotlin Function0 as an Action and adds no members of its own.
 */
package app.concurrent;

import kotlin.jvm.functions.Function0;

public interface Action extends Function0 {
}
