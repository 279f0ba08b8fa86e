/*
 * Holds the client channel's data types and small state holders. CallStatus carries an end code
 * and a description, SyncContext ties steps to one thread, and ClientChannel bundles name
 * resolution, pending calls, in-use tracking and the shutdown flags. PendingCall.cancel records
 * one CANCELLED status and passes the follow-up work to its executor as TaskRunnable kind 16.
 * SubchannelAction clears a subchannel's pending transport and shutdown task before it shuts that
 * transport down. The shutdown statuses are built once from UNAVAILABLE and are shared with
 * ConnectivityStateTracker.
 */
package app.core

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** The status a call or transport ends with: a [code] and an optional description. */
class CallStatus(@JvmField val code: String, @JvmField val description: String?) {
    /**
     * Returns a new status with the same code, so adding a description never changes a shared
     * constant such as UNAVAILABLE.
     */
    fun withDescription(description: String?): CallStatus = CallStatus(code, description)

    /**
     * Example: UNAVAILABLE with the description "Channel shutdown invoked" prints "UNAVAILABLE:
     * Channel shutdown invoked"; with no description it prints just "UNAVAILABLE".
     */
    override fun toString(): String = if (description == null) code else "$code: $description"

    companion object {
        @JvmField
        val UNAVAILABLE = CallStatus("UNAVAILABLE", null)
    }
}

/** A channel's serial context: its steps run on one [thread], and may only run there. */
class SyncContext(@JvmField val thread: Thread) {
    fun throwIfNotInThisContext() {
        // Compares thread identity, so a call from any other thread throws IllegalStateException
        // with this message.
        check(Thread.currentThread() === thread) { "Not called from the SynchronizationContext" }
    }
}

/**
 * A client channel: its name resolution ([nameResolver], refreshed in [syncContext]) and the calls
 * waiting for a transport ([pendingCalls], null when there are none).
 */
class ClientChannel(@JvmField val syncContext: SyncContext, @JvmField val nameResolver: NameResolver) {
    /** The scheduled name-resolution retry, if one is pending. */
    @JvmField
    var nameResolverRefresh: ScheduledHandle? = null

    /** The backoff of the pending retry. */
    @JvmField
    var nameResolverBackoff: Any? = null

    @JvmField
    var nameResolverStarted = false

    @JvmField
    var pendingCalls: MutableCollection<PendingCall>? = null

    @JvmField
    val inUseAggregator = InUseAggregator()

    /** Stands in [inUseAggregator] for all pending calls together. */
    @JvmField
    val pendingCallsInUseObject = Any()

    @JvmField
    val shutdown = AtomicBoolean(false)

    /** Retriable streams not yet committed; they learn of the channel's shutdown. */
    @JvmField
    val retryRegistry = RetryRegistry()

    fun interface NameResolver {
        fun refresh()
    }

    /** Tracks which objects keep the channel in use. */
    class InUseAggregator {
        private val inUse = HashSet<Any>()

        fun updateObjectInUse(obj: Any, isInUse: Boolean) {
            // Locks on the set itself; because it is a set, adding an object twice or removing one
            // that is absent has no effect.
            synchronized(inUse) { if (isInUse) inUse.add(obj) else inUse.remove(obj) }
        }
    }

    /** Keeps the status the channel shut down with; the first one counts. */
    class RetryRegistry {
        @Volatile
        @JvmField
        var shutdownStatus: CallStatus? = null

        fun onShutdown(status: CallStatus) {
            // The first status wins and later calls leave it unchanged; the field is volatile, so
            // readers outside the lock see the value once it is set.
            synchronized(this) { if (shutdownStatus == null) shutdownStatus = status }
        }
    }

    /** The channel as its calls see it. */
    class RealChannel(@JvmField val channel: ClientChannel)

    companion object {
        @JvmField
        val shutdownStatus = CallStatus.UNAVAILABLE.withDescription("Channel shutdown invoked")

        @JvmField
        val shutdownNowStatus = CallStatus.UNAVAILABLE.withDescription("Channel shutdownNow invoked")
    }
}

/** Runs the channel's name-resolution refresh (TaskRunnable kind 15). */
class ChannelTask(@JvmField val channel: ClientChannel)

/** A call waiting for the channel's transport; a cancel removes it from the channel (kind 16). */
class PendingCall(@JvmField val realChannel: ClientChannel.RealChannel, private val callExecutor: Executor) {
    @Volatile
    private var cancelStatus: CallStatus? = null

    fun cancel(message: String?, cause: Throwable?) {
        synchronized(this) {
            // Only the first cancel records a status and schedules work; any repeat returns here.
            if (cancelStatus != null) return
            // With no message the description falls back to the cause's text, and it stays null
            // when both are null.
            cancelStatus = CallStatus("CANCELLED", message ?: cause?.toString())
        }
        // Scheduled after the monitor is released, so the follow-up work is never started while
        // this call's lock is held.
        callExecutor.execute(TaskRunnable(this, 16))
    }
}

/** A call whose start was delayed; [realCall] is the call it forwards to. */
class DelayedCall(@JvmField val realCall: RealCall) {
    interface RealCall {
        fun halfClose()
    }
}

/** Tells [listener] that its call is ready for more messages (kind 5). */
class ReadyCallback(@JvmField val listener: Listener) {
    fun interface Listener {
        fun onReady()
    }
}

/** A scheduled task and the object it belongs to. */
class TaskReference(@JvmField val owner: Any)

/**
 * A connection to one address: its [pendingTransport], being set up, and the scheduled task that
 * will shut it down ([shutdownTask]). Its steps run on [executor].
 */
class Subchannel(@JvmField val executor: Executor) {
    @JvmField
    var pendingTransport: ClientTransport? = null

    @JvmField
    var shutdownTask: TaskReference? = null
}

/** Shuts a subchannel down at once (TaskRunnable kind 17). */
class ShutdownNowTask(@JvmField val subchannel: Subchannel)

/** One step of a subchannel, chosen by [mode]; mode 0, the one in use, shuts it down now with [status]. */
class SubchannelAction(
    @JvmField val subchannel: Subchannel,
    @JvmField val status: CallStatus,
    @JvmField val mode: Int
) : Runnable {
    override fun run() {
        // The transport is read and both fields are cleared before shutdown is called, so the
        // subchannel no longer refers to either when shutdown runs; with no pending transport, the
        // step only clears the fields.
        val transport = subchannel.pendingTransport
        subchannel.shutdownTask = null
        subchannel.pendingTransport = null
        transport?.shutdown(status)
    }
}
