/*
 * Wraps a kotlinx channel so it also serves as a FlowCollector, and adds a frame-passing receive.
 * CancelCallback cleans up after a cancelled select: it hands an element to onUndeliveredElement,
 * or unlocks a LockState and resumes every waiter that the unlock returns.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/**
 * A channel of [capacity] that flow code can also emit into; an element that is never delivered
 * goes to [onUndeliveredElement].
 */
class BufferedChannel<E>(
    capacity: Int,
    @JvmField val onUndeliveredElement: ((E) -> Unit)? = null
) : Channel<E> by Channel(capacity, onUndeliveredElement = onUndeliveredElement), FlowCollector<E> {

    /**
     * With a full buffer send suspends, so emit waits for a receiver.
     */
    override suspend fun emit(value: E) {
        send(value)
    }

    /**
     * receiveCatching in frame-passing form: answers the received ChannelResult's raw value, or
     * COROUTINE_SUSPENDED, after which [continuation] is resumed with it. A resumed
     * ResultWrappingContinuation (sign bit set in its label) carries the value in its result.
     */
    fun receiveCatchingSuspend(segment: Any?, index: Int, r: Long, continuation: Continuation<Any?>): Any? {
        // A set sign bit means the frame was resumed; the bit is cleared, and its stored value is
        // returned or its failure thrown.
        if (continuation is ResultWrappingContinuation && continuation.label and Int.MIN_VALUE != 0) {
            continuation.label -= Int.MIN_VALUE
            return continuation.result.getOrThrow()
        }
        // receiveCatching does not throw on a closed channel. Its raw holder is answered instead,
        // so closing arrives as a value, not an exception.
        val receive: suspend () -> Any? = { receiveCatching().holder }
        return receive.startCoroutineUninterceptedOrReturn(continuation)
    }
}

/**
 * Run when a select clause is cancelled: kind 0 hands [value] (an element) to the channel's
 * onUndeliveredElement; otherwise the lock is unlocked for [value] (its owner) and its waiters resumed.
 */
class CancelCallback(private val kind: Int, private val value: Any?, private val target: Any) : (Throwable) -> Unit {
    constructor(lock: LockState<Any?>, owner: Any?) : this(1, owner, lock)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(cause: Throwable) {
        if (kind == 0) {
            (target as BufferedChannel<Any?>).onUndeliveredElement?.invoke(value)
        } else {
            // Null waiters are skipped; each other waiter is resumed with Unit.
            for (waiter in (target as LockState<Any?>).unlock(value)) waiter?.resume(Unit)
        }
    }
}

object NullGuard {
    @JvmStatic
    fun check(value: Any?) {
        // A null value throws IllegalStateException.
        checkNotNull(value)
    }
}
