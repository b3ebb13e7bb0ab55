/*
 * A stateless singleton Lock2 whose lock and unlock calls do nothing.
 */
package app.concurrent;

public final class NoOpLock implements Lock2 {
    public static final NoOpLock INSTANCE = new NoOpLock();

    private NoOpLock() {
    }

    @Override
    public void lock() {
    }

    @Override
    public void unlock() {
    }
}
