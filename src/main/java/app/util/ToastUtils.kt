/*
 * Shows one short toast at a time from any thread by posting to the main handler, which cancels
 * whatever toast is current first. currentToast is the shared state: it is cleared by a
 * Toast.Callback on Android R and later, or by a delayed runnable on older versions.
 */
package app.util

import android.content.Context
import android.os.Build
import android.widget.Toast
import app.androidext.isSdkAtLeast
import app.androidext.mainHandler

object ToastUtils {
    private var currentToast: Toast? = null

    private val clearRunnable by lazy(ClearToastRunnableFactory)

    private object ClearToastRunnableFactory : () -> Runnable {
        override fun invoke(): Runnable = Runnable { clearToast() }

        private fun clearToast() {
            setCurrentToast(null)
        }
    }

    /**
     * Identity check stops a hidden older toast from clearing a newer one.
     */
    private class ToastCallback : Toast.Callback() {
        var toast: Toast? = null

        override fun onToastHidden() {
            if (currentToast === toast) {
                setCurrentToast(null)
            }
        }
    }

    private fun setCurrentToast(toast: Toast?) {
        currentToast = toast
    }

    @JvmStatic
    fun show(context: Context, text: CharSequence) {
        mainHandler().post {
            showToast(context, text)
        }
    }

    /**
     * Toasts made here are LENGTH_SHORT, so older versions clear currentToast after 4000 ms.
     */
    private fun showToast(context: Context, text: CharSequence) {
        currentToast?.cancel()

        val toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
        if (isSdkAtLeast(Build.VERSION_CODES.R)) {
            toast.addCallback(ToastCallback().also { it.toast = toast })
        } else {
            val toastDuration = if (toast.duration == Toast.LENGTH_SHORT) {
                4000L
            } else {
                7000L
            }
            // Removing the pending runnable first means only the latest toast's timer clears the
            // reference.
            mainHandler().removeCallbacks(clearRunnable)
            mainHandler().postDelayed(
                clearRunnable,
                toastDuration
            )
        }
        toast.show()
        setCurrentToast(toast)
    }
}
