package util.sequence;

import app.kotlin.UnitObject;

import java.util.Iterator;

public abstract class SequenceConsumer {

    public final Object consume(BasePermissionRequest aRequestManager, coroutines.Continuation aContinuation) {
        Object objConsume = emitAll(aRequestManager.iterator(), aContinuation);
        // The suspension marker must be returned unchanged so that the caller suspends. Any other
        // result from emitAll is replaced by Unit.
        return objConsume == intrinsics.CoroutineIntrinsics.coroutineSuspended()
                ? objConsume
                : UnitObject.INSTANCE;
    }

    public abstract Object emit(Object obj, coroutines.Continuation continuation);

    public abstract Object emitAll(Iterator iterator, coroutines.Continuation continuation);
}
