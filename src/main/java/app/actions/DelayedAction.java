/*
 * Timed action whose delay query runs the stored callback and reports -1.
 */
package app.actions;

import e6.a_2;

public final class DelayedAction extends TimedAction {
    final a_2 callback;

    public DelayedAction(String label, boolean enabled, a_2 callback) {
        super(label, enabled);
        this.callback = callback;
    }

    @Override
    public long getDelay() {
        // The callback runs on every getDelay call, not just once.
        callback.invoke();
        return -1l;
    }
}
