/*
 * Runs a channel's undelivered-element handler on one element and routes whatever it throws.
 * wrapUndeliveredHandler wraps reportUndelivered in a callback that ignores its Throwable
 * argument. reportUndelivered calls callUndeliveredHandler with no prior exception and passes any
 * returned UndeliveredElementException to the app's coroutine exception handler for the given
 * context.
 */
package app.coroutines

import app.exceptions.CoroutineExceptionHandlers
import kotlinx.coroutines.internal.UndeliveredElementException
import kotlin.coroutines.CoroutineContext

internal fun <E> wrapUndeliveredHandler(
    handler: (E) -> Unit,
    element: E,
    context: CoroutineContext,
): (Throwable) -> Unit = {
    reportUndelivered(handler, element, context)
}

internal fun <E> reportUndelivered(
    handler: (E) -> Unit,
    element: E,
    context: CoroutineContext,
) {
    val e = callUndeliveredHandler(handler, element, null)
    if (e != null) CoroutineExceptionHandlers.handleCoroutineException(context, e)
}

internal fun <E> callUndeliveredHandler(
    handler: (E) -> Unit,
    element: E,
    exception: UndeliveredElementException? = null,
): UndeliveredElementException? {
    try {
        handler(element)
    } catch (e: Throwable) {
        // If the given exception already has this very throwable as its cause, nothing is added
        // and the exception is returned unchanged at the end.
        when {
            // undeliverable exception already present -> attach to it
            exception != null && exception.cause !== e -> exception.addSuppressed(e)
            // otherwise wrap it in a new exception
            else -> return UndeliveredElementException("Exception in undelivered element handler for $element", e)
        }
    }
    return exception
}
