/*
 * Sends each emitted value to the wrapped collector through withContextUndispatched. Each call
 * passes collectContext and a thread context computed once at construction, so every emit reuses
 * the same two values.
 */
package flow.collect

import app.coroutines.threadContextOf
import kotlin.coroutines.CoroutineContext

internal class SafeCollector(
    collector: flow.FlowCollector<Any?>,
    private val collectContext: CoroutineContext
) : flow.FlowCollector<Any?> {
    private val threadContext: Any? = threadContextOf(collectContext)
    private val emitAction: suspend (Any?) -> Unit = { value -> collector.emit(value) }

    override suspend fun emit(value: Any?) {
        withContextUndispatched(
            collectContext,
            value,
            threadContext,
            emitAction
        )
    }
}
