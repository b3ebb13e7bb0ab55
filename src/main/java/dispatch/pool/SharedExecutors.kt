/*
 * Keeps one process-wide fixed pool of four threads, created on first use, plus a coroutine
 * dispatcher that runs on that same pool.
 */
package dispatch.pool

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object SharedExecutors {
    /**
     * Reading the dispatcher first still creates the executor through getExecutor, so both
     * accessors always share one pool.
     */
    private val dispatcherLazy: Lazy<CoroutineDispatcher> = lazy {
        getExecutor().asCoroutineDispatcher()
    }

    private val executorLazy: Lazy<ExecutorService> = lazy {
        // Fixed pool of four worker threads.
        Executors.newFixedThreadPool(4)
    }

    fun getDispatcher(): CoroutineDispatcher {
        return dispatcherLazy.value
    }

    fun getExecutor(): ExecutorService {
        return executorLazy.value
    }
}
