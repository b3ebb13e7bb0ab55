/*
 * Subscriber that, from construction on, stores each value the given observable emits in an atomic
 * reference, keeping only the latest.
 */
package app.binding;

import app.inject.Emitter;
import app.inject.Observable;
import app.provider.Subscriber;
import app.reference.Reference2;

import java.util.concurrent.atomic.AtomicReference;

public class ReferenceBinder implements Subscriber {
    private final Observable source;

    private final AtomicReference reference;

    public ReferenceBinder(Observable observable) {
        source = observable;
        reference = new AtomicReference<>();
        observable.subscribe(value -> onResult(value));
    }


    private void onResult(Emitter value) {
        // The cast throws ClassCastException if an emitted value is not a Reference2.
        Reference2 reference1 = (Reference2) value.get();
        reference.set(reference1);
    }
}
