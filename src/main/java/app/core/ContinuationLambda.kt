package app.core

import kotlin.jvm.internal.Lambda

class ContinuationLambda(
    val receiver: Any,
    val impl: Int
) : Lambda<Any>(3), Function3<Any?, Any?, Any?, Any> {

    /**
     * impl 0 builds a callback from internalResult over a BufferedChannel; any other value builds
     * one from param over a LockState.
     */
    override fun invoke(select: Any?, param: Any?, internalResult: Any?): Any {
        return when (impl) {
            0 -> {
                NullGuard.check(select)
                CancelCallback(0, internalResult, receiver as BufferedChannel<Any?>)
            }
            else -> {
                NullGuard.check(select)
                CancelCallback(receiver as LockState<Any?>, param)
            }
        }
    }
}
