/*
 * Resumes a suspended receive on owner. invokeSuspend stores the incoming result, sets the sign
 * bit of label and calls receiveCatchingSuspend again with itself. A COROUTINE_SUSPENDED return
 * passes through unchanged, so the caller stays suspended; any other value comes back wrapped in a
 * ChannelResult.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.channels.ChannelResult

internal class ResultWrappingContinuation(
    val owner: BufferedChannel<*>,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        val res = owner.receiveCatchingSuspend(null, 0, 0L, this)
        return if (res === COROUTINE_SUSPENDED) {
            res
        } else {
            ChannelResult<Any?>(res)
        }
    }
}
