/*
 * Feeds a Kotlin Sequence into a subclass's coroutine-style emitter.
 */
package util.sequence;

import app.kotlin.UnitObject;

import java.util.Iterator;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.sequences.Sequence;

public abstract class SequenceConsumer {

    public final Object consume(Sequence aRequestManager, Continuation aContinuation) {
        Object objConsume = emitAll(aRequestManager.iterator(), aContinuation);
        // A suspended emitAll passes its marker through, and any other result becomes
        // UnitObject.INSTANCE, so callers see only one of those two values.
        return objConsume == IntrinsicsKt.getCOROUTINE_SUSPENDED()
                ? objConsume
                : UnitObject.INSTANCE;
    }

    public abstract Object emit(Object obj, Continuation continuation);

    public abstract Object emitAll(Iterator iterator, Continuation continuation);
}
