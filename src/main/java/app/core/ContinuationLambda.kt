package app.core

import kotlin.jvm.internal.Lambda

class ContinuationLambda(
    val receiver: Any,
    val impl: Int
) : Lambda<Any>(3), Function3<Any?, Any?, Any?, Any> {

    /**
     * impl 0 builds a callback from p3 over a BufferedChannel; any other value builds one from p2
     * over a LockState.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        return when (impl) {
            0 -> {
                NullGuard.check(p1)
                CancelCallback(0, p3, receiver as BufferedChannel<Any?>)
            }
            else -> {
                NullGuard.check(p1)
                CancelCallback(receiver as LockState<Any?>, p2)
            }
        }
    }
}
