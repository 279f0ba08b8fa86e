/*
 * Serves as the frame of AuthFlow.execute(Continuation). When the awaited state arrives,
 * invokeSuspend stores it, sets the sign bit on label and re-enters execute, whose answer goes on
 * to the completion.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class AuthFlowExecuteContinuation(
    val owner: AuthFlow,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    // Values kept across suspension by the owner's state machine.
    var firstLocal: Any? = null
    var secondLocal: Any? = null
    /**
     * Success(null) until the first resume.
     */
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit marks the frame as resumed, so execute continues from label instead
        // of starting over.
        label = label or Int.MIN_VALUE
        return owner.execute(this)
    }
}
