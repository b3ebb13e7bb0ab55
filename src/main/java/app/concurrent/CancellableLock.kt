package app.concurrent

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class CancellableLock(
    lock: Lock,
    private val checkCancelled: Runnable,
    private val interruptedExceptionHandler: (InterruptedException?) -> Unit
) : DelegatingLock(lock) {

    constructor(
        checkCancelled: Runnable,
        interruptedExceptionHandler: (InterruptedException?) -> Unit
    ) : this(ReentrantLock(), checkCancelled, interruptedExceptionHandler)

    /**
     * Waiting in 50 ms slices lets checkCancelled run while blocked. Only a throw from it ends the
     * wait early.
     */
    override fun lock() {
        try {
            // Waits up to 50 ms per attempt; the thread stays dormant until the lock
            // is acquired, the thread is interrupted or the waiting time elapses.
            while (!getLock().tryLock(50, TimeUnit.MILLISECONDS)) {
                // Between attempts the caller gets a chance to abort the wait
                checkCancelled.run()
            }
        } catch (ex: InterruptedException) {
            // If the handler returns normally, lock() returns without holding the lock.
            interruptedExceptionHandler.invoke(ex)
        }
    }
}
