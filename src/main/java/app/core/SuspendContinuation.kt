/*
 * Holds the saved state of a suspended AuthFlow.process call. invokeSuspend stores the resumed
 * value, sets label's top bit, and calls process again with this continuation. The suppression
 * lets the code read Result.value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SuspendContinuation(
    val owner: AuthFlow,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    var savedFlow: AuthFlow? = null
    var savedSession: AuthSession? = null
    var spilledValue: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // keep the raw result value, as compiled continuations do
        this.result = result.value
        this.label = this.label or Int.MIN_VALUE
        return AuthFlow.process(this.owner, null, this)
    }
}
