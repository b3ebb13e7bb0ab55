/*
 * Adds one listener to an Animator, built by running the given block on a fresh
 * AnimatorListenerBuilder.
 */
package app.androidext

import android.animation.Animator
import animation.AnimatorListeners

inline fun Animator.addAnimatorListener(crossinline action: AnimatorListeners.AnimatorListenerBuilder.() -> Unit) {
    addListener(
        AnimatorListeners.AnimatorListenerBuilder().apply(action).build()
    )
}
