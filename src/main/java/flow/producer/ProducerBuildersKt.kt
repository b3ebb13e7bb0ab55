/*
 * Builds receive-only producers on top of a standard channel, with a helper that parks a producer
 * until its channel closes. produceImpl creates the channel, merges the context with the scope's,
 * wraps both in a ProducerCoroutine2 and starts it; the returned coroutine doubles as the channel
 * the caller reads from.
 */
package flow.producer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun ProducerScope2<*>.awaitClose2(block: () -> Unit) {
    // Identity check: the caller's current Job must be this very scope, so a nested coroutine
    // inside the producer fails here.
    if (kotlin.coroutines.coroutineContext[Job] !== this) error("awaitClose() can only be invoked from the producer context")
    try {
        suspendCancellableCoroutine<Unit> { cont ->
            invokeOnClose {
                cont.resume(Unit)
            }
        }
    } finally {
        // In finally so block also runs when the wait is cancelled rather than ended by close.
        block()
    }
}

@OptIn(InternalCoroutinesApi::class)
fun <E> CoroutineScope.produceImpl(
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = 0,
    onOverflow: BufferOverflow = BufferOverflow.SUSPEND,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    onCompletion: ((Throwable?) -> Unit)? = null,
    block: suspend ProducerScope2<E>.() -> Unit
): ReceiveChannel2<E> {
    // Capacity 0 gives a rendezvous channel: each send suspends until a receiver takes the
    // element.
    val channel = Channel<E>(capacity, onOverflow)
    val newContext = newCoroutineContext(context)
    val coroutine = ProducerCoroutine2(newContext, channel)
    // Registered before start, so the handler cannot miss a coroutine that completes at once.
    if (onCompletion != null) coroutine.invokeOnCompletion(handler = onCompletion)
    @Suppress("DEPRECATION")
    coroutine.start(start, coroutine, block)

    return coroutine
}

/**
 * Fixed to SUSPEND overflow, DEFAULT start and no completion handler.
 */
fun <E> CoroutineScope.produce(
    context: CoroutineContext,
    capacity: Int,
    block: suspend ProducerScope2<E>.() -> Unit
): ReceiveChannel2<E> = produceImpl(context, capacity, BufferOverflow.SUSPEND, CoroutineStart.DEFAULT, null, block)
