/*
 * Models a client channel's shutdown state. ChannelImpl pairs a ConnectivityStateTracker with an
 * atomic state slot that starts at the tracker's PENDING_MARKER. The tracker owns the transport,
 * the pending calls and a StreamRegistry built over itself. Shutdown goes through
 * StreamRegistry.onShutdown, which records the first status under its lock and, when no stream is
 * registered, calls shutdown on the owner's transport. The tracker's status constants come from
 * ClientChannel's companion, so both files end calls with the same descriptions.
 */
package app.core

import java.util.concurrent.atomic.AtomicReference

/** A client channel as ChannelShutdownTask sees it: its [tracker] and its selected state. */
class ChannelImpl(@JvmField val tracker: ConnectivityStateTracker) {
    /** The channel's current state; it holds ConnectivityStateTracker.PENDING_MARKER until one is chosen. */
    @JvmField
    val stateRef: AtomicReference<Any?> = AtomicReference(ConnectivityStateTracker.PENDING_MARKER)
}

/** The transport under a channel's calls. */
interface ChannelTransport {
    /** Stops taking new streams; those already started finish. */
    fun shutdown(status: CallStatus)

    /** Stops at once, failing every stream still open with [status]. */
    fun shutdownNow(status: CallStatus)
}

/** A stream the channel tracks until it completes. */
interface TrackedStream {
    fun cancel(status: CallStatus)
}

/**
 * The channel's state: the calls waiting for it ([pendingCalls], null when there are none), its
 * open streams and its [transport].
 */
class ConnectivityStateTracker(@JvmField val transport: ChannelTransport) {
    @JvmField var pendingCalls: MutableCollection<PendingCall>? = null
    /**
     * The tracker passes itself as the registry's owner, and onShutdown casts the owner back to
     * ConnectivityStateTracker to reach the transport.
     */
    @JvmField val streamRegistry = StreamRegistry(this)

    /** True once the channel went idle. */
    @JvmField var idle = false

    fun enterIdleMode() {
        idle = true
    }

    companion object {
        /** Held by ChannelImpl.stateRef while no state has been chosen. */
        @JvmField val PENDING_MARKER: Any = Any()
        @JvmField val SHUTDOWN_STATUS: CallStatus = ClientChannel.shutdownStatus
        @JvmField val SHUTDOWN_NOW_STATUS: CallStatus = ClientChannel.shutdownNowStatus
    }
}

/**
 * The open [streams] of a channel ([owner]). Once shut down, no stream may start, and the owner's
 * transport shuts down as soon as no stream is left.
 */
class StreamRegistry(@JvmField val owner: Any) {
    @JvmField val lock = Any()
    @JvmField val streams = HashSet<TrackedStream>()

    /** The status the registry shut down with, or null while it is open. */
    @JvmField var shutdownStatus: CallStatus? = null

    /** Records [status] once; with no stream left, the transport shuts down with it. */
    fun onShutdown(status: CallStatus) {
        val empty: Boolean
        synchronized(lock) {
            // A second call returns here, so the first status is kept and this method shuts the
            // transport down at most once.
            if (shutdownStatus != null) return
            shutdownStatus = status
            // Emptiness is read under the same lock as the status, so both describe one moment;
            // the transport is called only after the lock is released.
            empty = streams.isEmpty()
        }
        if (empty) (owner as ConnectivityStateTracker).transport.shutdown(status)
    }
}
