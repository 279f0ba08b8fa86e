package app.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.atomicfu.atomic

/**
 * Slot whose state is null when free, [LOCKED] when taken, or a suspended waiter.
 */
internal class SuspendLock : LockState<Any?>() {
    private val _state = atomic<Any?>(null)

    /**
     * The slot is taken only when it is null; a slot holding LOCKED or a waiter refuses the lock.
     */
    override fun tryLock(owner: Any?): Boolean {
        return _state.compareAndSet(null, LOCKED)
    }

    /**
     * Frees the slot and hands back the waiter parked in it, if any, for the caller to resume;
     * EMPTY when none was parked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun unlock(owner: Any?): Array<Continuation<Unit>?> {
        val waiter = _state.getAndSet(null)
        return if (waiter is Continuation<*>) arrayOf(waiter as Continuation<Unit>) else EMPTY
    }

    /**
     * The waiter is parked in the slot only by swapping it in for LOCKED. If the slot holds
     * anything else, the waiter is resumed at once.
     */
    suspend fun lockSuspending() = suspendCoroutineUninterceptedOrReturn<Unit> { cont ->
        val waiter = CancellableContinuationImpl(cont.intercepted(), 1)
        waiter.initCancellability()
        while (true) {
            if (_state.compareAndSet(LOCKED, waiter)) {
                break
            } else {
                // Retry only when the swap lost a race and the slot still reads LOCKED.
                if (_state.value === LOCKED) {
                    continue
                }
                waiter.resumeWith(Result.success(Unit))
                break
            }
        }
        return@suspendCoroutineUninterceptedOrReturn waiter.result
    }
}
