/*
 * Implements a continuation that is resumed at most once and can be cancelled through its Job.
 * state holds ACTIVE until the first Result is stored. decision records whether the result getter
 * or a resume came first. initCancellability hooks a ResumeCancelHandler on the Job.
 * DispatchedWrapper resumes a continuation through a dispatcher, with STATE_UPDATER giving atomic
 * access to its state field.
 */
package app.core

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlin.coroutines.cancellation.CancellationException

/**
 * A continuation resumed at most once, by a value or by the cancellation of its Job. Until
 * [result] is read, a resume is only kept; once [result] has answered COROUTINE_SUSPENDED, a resume
 * goes on to [delegate]. resumeMode 2 marks a reusable continuation.
 */
class CancellableContinuationImpl<T>(@JvmField val delegate: Continuation<T>, private val resumeMode: Int) : Continuation<T> {
    private val decision = AtomicInteger(UNDECIDED)
    private val state = AtomicReference<Any?>(ACTIVE)
    private var parentHandle: DisposableHandle? = null

    override val context: CoroutineContext
        get() = delegate.context

    /** From now on, a cancellation of the context's Job resumes this continuation with it. */
    @OptIn(InternalCoroutinesApi::class)
    fun initCancellability() {
        // Without a Job in the context there is nothing that could cancel this continuation.
        val job = context[Job] ?: return
        val handler = ResumeCancelHandler(this)
        handler.job = job
        // onCancelling runs the handler as soon as cancellation starts, and invokeImmediately runs
        // it at once if the Job is already cancelling.
        parentHandle = job.invokeOnCompletion(onCancelling = true, invokeImmediately = true, handler = handler)
        // If a resume got in first, possibly from the handler just run, the handle is dropped so
        // the Job stops referencing this continuation.
        if (state.get() !== ACTIVE) detachChild()
    }

    fun isReusable(): Boolean = resumeMode == 2 && delegate is DispatchedWrapper<*>

    @OptIn(InternalCoroutinesApi::class)
    fun cancellationCause(parent: Job): Throwable = parent.getCancellationException()

    fun cancel(cause: Throwable?): Boolean =
        tryResume(Result.failure(cause ?: CancellationException("Continuation was cancelled")))

    fun detachChild() {
        parentHandle?.dispose()
        parentHandle = null
    }

    override fun resumeWith(result: Result<T>) {
        tryResume(result)
    }

    /** The value if already resumed, else COROUTINE_SUSPENDED (a later resume goes to delegate). */
    val result: Any?
        get() {
            // The first read wins and suspends. If the CAS fails, a resume came first, and its
            // stored Result is returned or its failure thrown.
            if (decision.compareAndSet(UNDECIDED, SUSPENDED)) return COROUTINE_SUSPENDED
            @Suppress("UNCHECKED_CAST")
            return (state.get() as Result<Any?>).getOrThrow()
        }

    @Suppress("UNCHECKED_CAST")
    private fun tryResume(result: Result<Any?>): Boolean {
        // Only the first Result is stored; later resumes and cancellations return false and are
        // dropped.
        if (!state.compareAndSet(ACTIVE, result)) return false
        // Failing here means result already answered COROUTINE_SUSPENDED, so the value goes
        // straight to delegate; winning leaves it for the result getter.
        if (!decision.compareAndSet(UNDECIDED, RESUMED)) {
            delegate.resumeWith(result as Result<T>)
        }
        return true
    }

    private companion object {
        const val UNDECIDED = 0
        const val SUSPENDED = 1
        const val RESUMED = 2
        val ACTIVE = Marker("ACTIVE", 0, false)
    }
}

/** A completion handler installed on [job]. */
abstract class CancelNode : (Throwable?) -> Unit {
    lateinit var job: Job

    fun parentJob(): Job = job

    abstract fun handleCancellation(cause: Throwable?)
}

/**
 * Resumes [continuation] through [dispatcher]. [state] holds a claimed reusable continuation's
 * marker (DispatchedMarkers.CLAIMED), a postponed cancellation cause, or null.
 */
class DispatchedWrapper<T>(
    private val dispatcher: CoroutineDispatcher,
    private val continuation: Continuation<T>
) : Continuation<T> {
    @JvmField
    @Volatile
    var state: Any? = null

    override val context: CoroutineContext
        get() = continuation.context

    override fun resumeWith(result: Result<T>) {
        // A dispatcher that needs no dispatch, such as Dispatchers.Unconfined, resumes on the
        // current thread.
        if (dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context, Runnable { continuation.resumeWith(result) })
        } else {
            continuation.resumeWith(result)
        }
    }

    companion object {
        @JvmField
        @Suppress("UNCHECKED_CAST")
        val STATE_UPDATER: AtomicReferenceFieldUpdater<DispatchedWrapper<*>, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(DispatchedWrapper::class.java, Any::class.java, "state")
                as AtomicReferenceFieldUpdater<DispatchedWrapper<*>, Any?>
    }
}

object DispatchedMarkers {
    /** A reusable continuation claimed for a new suspension. */
    @JvmField
    val CLAIMED = Marker("REUSABLE_CLAIMED", 0, false)
}
