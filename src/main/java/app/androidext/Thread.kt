package app.androidext

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat

// Cached main looper handler (avoids rebuilding each time)
private val mainHandlerLazy = lazy {
    // An async handler's messages are not held back by synchronization barriers on the main
    // looper.
    HandlerCompat.createAsync(Looper.getMainLooper())
}

/**
 * The handler is built on first call and reused afterwards.
 */
fun mainHandler(): Handler = mainHandlerLazy.value

// API level check
fun isSdkAtLeast(sdkInt: Int) = Build.VERSION.SDK_INT >= sdkInt

// Is main thread
fun isOnMainThread(): Boolean = Looper.getMainLooper().thread == currentThread2()

fun currentThread2(): Thread = Thread.currentThread()
