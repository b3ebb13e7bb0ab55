/*
 * Registers a back callback whose action returns true when it handled the press; on false, the
 * callback steps aside and forwards the press to the dispatcher.
 */
package app.androidext

import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.lifecycle.LifecycleOwner

fun OnBackPressedDispatcher.addCallbackCompat(
    owner: LifecycleOwner? = null,
    enabled: Boolean = true,
    action: (callback: OnBackPressedCallback) -> Boolean,
) = object : OnBackPressedCallback(enabled) {
    override fun handleOnBackPressed() {
        if (!action(this)) {
            // The callback is disabled during the re-dispatch so it does not receive its own
            // forwarded press.
            isEnabled = false
            onBackPressed()
            isEnabled = true
        }
    }
}.also {
    if (owner != null) addCallback(owner, it) else addCallback(it)
}
