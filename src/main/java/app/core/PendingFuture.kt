/*
 * Implements a small listenable future. The outcome lives in one volatile field, waiters block on
 * a private lock, and listeners queued while the future is pending are drained once by the call
 * that completes it. ResultFuture exposes completion with a value, an exception or another
 * future's outcome. While following another future, direct completion is refused until that future
 * finishes, but cancel still succeeds and is passed on to the followed future. The file also
 * defines the marker, worker-result and inline-executor types these futures use.
 */
package app.core

import androidx.work.ListenableWorker
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * A future whose outcome is kept in [value]: null while pending, a [CancellationMarker] once
 * cancelled, a failure, or the result. Listeners run once, on their executor, when it completes.
 */
open class PendingFuture : Future<Any?> {
    /**
     * Volatile so that isDone, isCancelled and the listener check see completion at once.
     * complete() sets it only while it is null.
     */
    @Volatile
    @JvmField
    var value: Any? = null

    /** The future this one follows after [ResultFuture.setFuture], until that one completes. */
    private var source: PendingFuture? = null
    private val listeners = ArrayList<Pair<Runnable, Executor>>()
    private val lock = Object()

    fun addListener(listener: Runnable, executor: Executor) {
        synchronized(lock) {
            // The check and the add share the lock with complete(). A listener is therefore either
            // queued and run by complete(), or run here, and never lost or run twice.
            if (value == null) {
                listeners.add(listener to executor)
                return
            }
        }
        // Runs outside the lock, so a slow or reentrant listener cannot block completion.
        executor.execute(listener)
    }

    /** Completes with [outcome] unless already complete; then notifies waiters and listeners. */
    protected fun complete(outcome: Any, evenWhileFollowing: Boolean = false): Boolean {
        val toRun: List<Pair<Runnable, Executor>>
        synchronized(lock) {
            // While following another future only its outcome or a cancel completes this one.
            if (value != null || (source != null && !evenWhileFollowing)) return false
            value = outcome
            source = null
            // Listeners are copied and cleared under the lock, then run after the lock is
            // released.
            toRun = ArrayList(listeners)
            listeners.clear()
            // Wakes every thread blocked in get().
            lock.notifyAll()
        }
        for ((listener, executor) in toRun) executor.execute(listener)
        return true
    }

    /** Follows [other]: this completes with its outcome, unless this completes first. */
    protected fun follow(other: PendingFuture): Boolean {
        synchronized(lock) {
            if (value != null || source != null) {
                // A cancelled future cancels the future it was asked to follow, so that future's
                // work does not keep running.
                if (value is CancellationMarker) other.cancel(false)
                return false
            }
            source = other
        }
        // When other completes, its outcome is copied in with evenWhileFollowing set, because
        // source still blocks ordinary completion. With the inline executor this runs on the
        // thread that completes other, or right here if other is already done.
        other.addListener(Runnable { complete(other.value!!, true) }, InlineExecutor(1))
        return true
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        // The followed future is read before completing, because complete() clears source.
        val followed = synchronized(lock) { source }
        // evenWhileFollowing lets cancel succeed while following, so cancel fails only when the
        // future is already complete.
        if (!complete(CancellationMarker(), true)) return false
        followed?.cancel(mayInterruptIfRunning)
        return true
    }

    override fun isCancelled(): Boolean = value is CancellationMarker

    override fun isDone(): Boolean = value != null

    override fun get(): Any? {
        synchronized(lock) {
            // The loop re-checks value after each wake, which guards against spurious wakeups.
            while (value == null) lock.wait()
        }
        return outcome()
    }

    override fun get(timeout: Long, unit: TimeUnit): Any? {
        // A fixed deadline means each wait lasts only for the time left. Example: with a 2 s
        // timeout and a wake after 0.5 s, the next wait is about 1.5 s.
        val deadline = System.nanoTime() + unit.toNanos(timeout)
        synchronized(lock) {
            while (value == null) {
                val left = deadline - System.nanoTime()
                if (left <= 0) throw TimeoutException()
                TimeUnit.NANOSECONDS.timedWait(lock, left)
            }
        }
        return outcome()
    }

    /**
     * CancellationMarker and Failure become the exceptions the Future contract specifies, and
     * NullOutcome turns back into null.
     */
    private fun outcome(): Any? = when (val v = value) {
        is CancellationMarker -> throw CancellationException("Task was cancelled.")
        is Failure -> throw ExecutionException(v.cause)
        NullOutcome -> null
        else -> v
    }

    private class Failure(val cause: Throwable)
    /**
     * Stands for a null result, since a null value means the future is still pending.
     */
    private object NullOutcome

    internal fun completeWith(result: Any?): Boolean = complete(result ?: NullOutcome)

    internal fun completeWithFailure(cause: Throwable): Boolean = complete(Failure(cause))
}

/** A [PendingFuture] its owner completes: with a value, a failure, or another future's outcome. */
class ResultFuture : PendingFuture() {
    fun set(result: Any?): Boolean = completeWith(result)

    fun setException(cause: Throwable): Boolean = completeWithFailure(cause)

    fun setFuture(other: PendingFuture): Boolean = follow(other)
}

/** The value a cancelled [PendingFuture] holds. */
class CancellationMarker

/** A worker's answer: run again later, after the backoff delay. */
class RetryResult : ListenableWorker.Result()

/** A worker's answer: the work failed. */
class FailureResult : ListenableWorker.Result()

/**
 * Runs each task at once on the calling thread. [kind] is the selector the callers pass; this
 * executor has the one behaviour.
 */
class InlineExecutor(@Suppress("UNUSED_PARAMETER") kind: Int) : Executor {
    /**
     * Runs the task synchronously, so listeners run on whichever thread completes the future.
     */
    override fun execute(command: Runnable) {
        command.run()
    }
}
