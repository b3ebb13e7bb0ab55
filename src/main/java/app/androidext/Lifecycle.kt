/*
 * True when the current state is the given state or a later one, such as RESUMED when checked
 * against STARTED.
 */
package app.androidext

import androidx.lifecycle.Lifecycle

fun Lifecycle.isAtLeast2(state: Lifecycle.State) = currentState.isAtLeast(state)
