/*
 * Stores a value together with the thread that constructed it. Only that same thread, compared by
 * identity, can read the value back; get throws IllegalStateException on any other thread, so
 * callers check hasValue first.
 */
package app.concurrent;

class ThreadBoundValue {
    private final Object value;
    private final Thread ownerThread;

    ThreadBoundValue(Object value) {
        this.value = value;
        this.ownerThread = Thread.currentThread();
    }

    public Object get() {
        if (hasValue()) {
            return this.value;
        }
        throw new IllegalStateException("No value in this thread (hasValue should be checked before)");
    }

    public boolean hasValue() {
        return this.ownerThread == Thread.currentThread();
    }
}
