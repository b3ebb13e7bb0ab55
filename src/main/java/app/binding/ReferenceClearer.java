/*
 * Subscriber that, for each value the given observable emits, hands the value to an external
 * helper and then clears its atomic reference.
 */
package app.binding;

import app.inject.Emitter;
import app.inject.Observable;
import app.provider.Subscriber;

import java.util.concurrent.atomic.AtomicReference;

public class ReferenceClearer implements Subscriber {
    private final Observable source;

    private final AtomicReference reference;

    public ReferenceClearer(Observable observable) {
        source = observable;
        reference = new AtomicReference<>();
        observable.subscribe(value -> clearOnResult(value));
    }

    private void clearOnResult(Emitter value) {
        android.support.v4.media.a_2.a(value.get());
        // Clearing comes after the helper call, so an exception there leaves the reference
        // unchanged.
        reference.set(null);
    }
}
