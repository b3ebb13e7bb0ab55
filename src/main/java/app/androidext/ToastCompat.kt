/*
 * Shows toasts from a string resource: each request is posted through mainHandler(), cancels the
 * toast recorded before, then records the new one in a file-level reference. That reference is
 * cleared when the toast goes away, through a hide callback on R and later or a delayed shared
 * runnable on earlier versions. The caller's action can change the toast before it is shown.
 */
package app.androidext

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * The last toast shown; cancelled when the next one is shown and cleared once it is hidden.
 */
private var currentToast: Toast? = null
/**
 * A single shared instance, so removeCallbacks can cancel the pending clear left by an earlier
 * toast.
 */
private val resetRunnable by lazy(ResetToastFactory)

private fun setCurrentToast(toast: Toast?) {
    currentToast = toast
}

fun Context.showToast(
    @StringRes resId: Int,
    action: (Toast) -> Unit = NoOpToastAction
) {
    showToastCompat(resId, action)
}

fun Context.showToastCompat(
    @StringRes resId: Int,
    action: (Toast) -> Unit
) {
    mainHandler().post {
        showToastNow(resId, action)
    }
}

private fun Context.showToastNow(
    @StringRes resId: Int,
    action: (Toast) -> Unit
) {
    currentToast?.cancel()
    Toast.makeText(applicationContext, resId, Toast.LENGTH_SHORT).apply {
        action(this)
        when {
            isSdkAtLeast(Build.VERSION_CODES.R) -> {
                // The callback keeps its own toast so that a late hide of an older toast cannot
                // clear a newer reference.
                addCallback(ToastCallback().also { it.toast = this })
            }

            else -> {
                // No hide callback before R: drop the reference once the toast would have disappeared.
                val duration = when {
                    // Any duration other than LENGTH_SHORT, including one set by action, waits
                    // 7000 ms instead of 4000 ms.
                    this.duration == Toast.LENGTH_SHORT -> 4000L
                    else -> 7000L
                }
                // Removing first restarts the timer, so only the newest toast's delay clears the
                // reference.
                mainHandler().removeCallbacks(resetRunnable)
                mainHandler().postDelayed(resetRunnable, duration)
            }
        }
        show()
        // Recorded after show() so the next request cancels this toast.
        setCurrentToast(this)
    }
}

/**
 * Drops the reference once the toast is hidden.
 */
private class ToastCallback : Toast.Callback() {
    var toast: Toast? = null

    override fun onToastHidden() {
        // Identity check: the reference is cleared only if it still points at this callback's
        // toast.
        if (currentToast === toast) {
            setCurrentToast(null)
        }
    }
}

private object ResetToastFactory : () -> Runnable {

    override fun invoke(): Runnable {
        return Runnable(::clearCurrentToast)
    }

    private fun clearCurrentToast() {
        setCurrentToast(null)
    }
}

private object NoOpToastAction : (Toast) -> Unit {

    override fun invoke(toast: Toast) {
        ignoreToast(toast)
    }

    private fun ignoreToast(toast: Toast) {

    }
}
