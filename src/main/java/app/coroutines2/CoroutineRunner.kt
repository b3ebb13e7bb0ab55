// probeCoroutineCreated and TimeoutCancellationException.coroutine are internal to their libraries
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines2

import app.coroutines.ScopeCoroutine
import app.coroutines.ThreadContexts
import app.coroutines3.CompletedExceptionally
import app.coroutines3.JobState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.TimeoutCancellationException

internal object CoroutineRunner {

    /**
     * Starts block with value as receiver and always delivers its outcome to continuation: a
     * returned value or a synchronous throw is resumed here, while a suspended block resumes it
     * later on its own.
     */
    fun runBlockAndResume(
        block: suspend Any?.() -> Any?, value: Any?, continuation: Continuation<Any?>
    ) {
        // The continuation returned by probeCoroutineCreated is used for both the start and every
        // resume below.
        val resultCont = probeCoroutineCreated(continuation)
        val result = try {
            val context = continuation.context
            // The previous thread state is restored in finally, so the context applies only while
            // the block runs synchronously, even if it throws.
            val oldState = ThreadContexts.updateContext(context, null)
            try {
                val startResult = block.startCoroutineUninterceptedOrReturn(value, resultCont)
                startResult
            } finally {
                ThreadContexts.restoreContext(context, oldState)
            }
        } catch (ex: Throwable) {
            // A synchronous throw goes to the continuation instead of propagating to the caller.
            resultCont.resumeWithException(ex)
            return
        }
        // On suspension the block resumes resultCont itself, so resuming here as well would
        // deliver a second result.
        if (result === COROUTINE_SUSPENDED) return
        resultCont.resume(result)
    }

    /**
     * Unlike runBlockAndResume, the outcome goes through scope.afterResume and is returned or
     * thrown to the caller; wrapping a synchronous throw in CompletedExceptionally sends it down
     * the same path as a returned value.
     */
    fun runInScope(block: suspend Any?.() -> Any?, value: Any?, scope: ScopeCoroutine<Any?>): Any? {
        val result = try {
            val startResult = block.startCoroutineUninterceptedOrReturn(value, scope)
            startResult
        } catch (ex: Throwable) {
            CompletedExceptionally(ex)
        }
        if (result === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
        }
        when (val state = scope.afterResume(result)) {
            // RETRY is reported as suspension, so the caller gets no value now.
            JobState.RETRY -> return COROUTINE_SUSPENDED
            is CompletedExceptionally -> throw state.cause
            else -> return JobState.unboxState(state)
        }
    }

    fun runInScopeWithTimeout(
        block: suspend Any?.() -> Any?, value: Any?, scope: ScopeCoroutine<Any?>
    ): Any? {
        val result = try {
            val startResult = block.startCoroutineUninterceptedOrReturn(value, scope)
            startResult
        } catch (ex: Throwable) {
            CompletedExceptionally(ex)
        }
        if (result === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
        }

        // Example: the block returns 5 synchronously, but the scope's own timeout has already
        // fired; the state holds that TimeoutCancellationException, so 5 is returned instead of
        // the timeout being thrown.
        when (val state = scope.afterResume(result)) {
            JobState.RETRY -> return COROUTINE_SUSPENDED
            is CompletedExceptionally -> {
                // Rethrow unless it is a TimeoutCancellationException of this very scope
                if (state.cause !is TimeoutCancellationException || (state.cause as TimeoutCancellationException).coroutine !== scope) {
                    throw state.cause
                }
                // Return the original result or throw the underlying exception if it completed exceptionally
                if (result is CompletedExceptionally) throw result.cause
                return result
            }
            else -> return JobState.unboxState(state)
        }
    }
}
