/*
 * Runs a suspending action on this executor by blocking the worker thread, and exposes it as a
 * ListenableFuture.
 */
package bcl.util

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.runBlocking
import java.util.concurrent.Callable
import java.util.concurrent.Executor

fun Executor.submitAsync(action: suspend () -> Any?): ListenableFuture<*> {
    return Futures.submit(Callable { runBlocking { action() } }, this)
}
