/*
 * Forwards lock and unlock to a wrapped Lock, which defaults to a new ReentrantLock, and exposes
 * it to subclasses through getLock.
 */
package app.concurrent

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

open class DelegatingLock(private val lock: Lock = ReentrantLock()) : Lock2 {

    protected fun getLock(): Lock {
        return lock
    }

    override fun lock() {
        lock.lock()
    }

    override fun unlock() {
        lock.unlock()
    }
}
