/*
 * Wraps a continuation so that it reports collectContext as its context while every resume goes
 * straight to the delegate. As a stack frame it adds no element of its own and links to the
 * delegate's frame.
 */
package flow.collect

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

internal class ContinuationWrapper(
    private val delegate: Continuation<Any?>,
    private val collectContext: CoroutineContext
) : Continuation<Any?>, CoroutineStackFrame {

    override val callerFrame: CoroutineStackFrame?
        get() = delegate as? CoroutineStackFrame

    override val context: CoroutineContext
        get() = collectContext

    override fun resumeWith(result: Result<Any?>) {
        delegate.resumeWith(result)
    }

    override fun getStackTraceElement(): StackTraceElement? = null
}
