/*
 * Declares a lock whose unlock returns the waiters' continuations for the caller to resume, plus
 * shared constants for the locked marker and for no waiters.
 */
package app.core

import kotlin.coroutines.Continuation

/** A lock taken and released by an owner; unlock hands back the waiters to resume. */
abstract class LockState<T> {
    abstract fun tryLock(owner: T): Boolean

    abstract fun unlock(owner: T): Array<Continuation<Unit>?>

    companion object {
        /** The state of a taken lock. */
        @JvmField
        val LOCKED = Marker("LOCKED", 0, false)

        /** No waiters. */
        @JvmField
        val EMPTY: Array<Continuation<Unit>?> = arrayOf()
    }
}
