package bcl.util

import app.log.logThrowableWarning
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the block on the IO dispatcher. */
suspend fun <T> withIoContext(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, block)

/** Runs the block on the main thread. */
suspend fun <T> withMainContext(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Main, block)

/**
 * Runs the block in its own scope; a failure is logged instead of ending the caller
 * (cancellation still ends it).
 */
suspend fun safeCoroutineScope(block: suspend CoroutineScope.() -> Unit) {
    try {
        coroutineScope(block)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logThrowableWarning(e, "Coroutine failed", "bcl")
    }
}
