/*
 * Declares a lock/unlock contract with a singleton Factory. Its create method returns a plain
 * DelegatingLock when either action is null, and otherwise a CancellableLock that wraps both
 * actions.
 */
package app.concurrent;

import kotlin.jvm.functions.Function1;

public interface Lock2 {
    Factory FACTORY = Factory.INSTANCE;

    void lock();

    void unlock();

    final class Factory {
        static final Factory INSTANCE = new Factory();

        private Factory() {
        }

        public final DelegatingLock create(Runnable lockAction, Function1 unlockAction) {
            return (lockAction == null || unlockAction == null) ? new DelegatingLock() : new CancellableLock(lockAction, unlockAction);
        }
    }
}
