/*
 * Pairs a connection's buffered write side with the transport that limits how many of its streams
 * run at once. Streams wait in pendingStreams and start, under the transport's lock, while fewer
 * than maxConcurrentStreams are active. A failed write reaches onException, which shuts the
 * transport down once, keeps the first status and drops the waiting streams.
 */
package app.core

import java.io.Closeable
import java.net.Socket
import java.util.concurrent.Executor

/**
 * The write side of a client connection: bytes collect in [buffer] and are written to [sink], the
 * socket's stream, on flush. IOExceptions go to [exceptionHandler], the connection's transport.
 */
class SocketSink(@JvmField var sink: Sink?, @JvmField var socket: Socket?, @JvmField val exceptionHandler: Any) {
    @JvmField
    val buffer = Buffer()

    /** Takes bytes out of a [Buffer]. */
    interface Sink : Closeable {
        fun write(source: Buffer, byteCount: Long)
    }
}

/**
 * A client connection's transport: [frameHandler] reads incoming frames on [executor]; streams wait
 * in [pendingStreams] while [maxConcurrentStreams] are already running.
 */
class ClientTransport(@JvmField val executor: Executor, @JvmField val frameHandler: Runnable) {
    @JvmField
    val lock = Any()

    @JvmField
    var maxConcurrentStreams = 0

    /** Streams waiting for a slot, each started by running it. */
    @JvmField
    val pendingStreams = ArrayDeque<Runnable>()

    /**
     * Counts streams started from the queue; it is changed only in startPendingStreams, under the
     * caller's lock.
     */
    private var activeStreams = 0

    /** The status the transport shut down with; null while it runs. */
    @Volatile
    @JvmField
    var shutdownStatus: CallStatus? = null

    /** Starts waiting streams while slots are free; true if any started. Called under [lock]. */
    fun startPendingStreams(): Boolean {
        var started = false
        while (pendingStreams.isNotEmpty() && activeStreams < maxConcurrentStreams) {
            // The slot is counted before the stream runs, so the loop condition already sees it as
            // taken.
            activeStreams++
            pendingStreams.removeFirst().run()
            started = true
        }
        return started
    }

    /** A failed write or close: the connection is unusable, so the transport shuts down. */
    fun onException(e: Throwable) {
        shutdown(CallStatus.UNAVAILABLE.withDescription(e.toString()))
    }

    /** Shuts down once, with [status]; waiting streams are dropped. */
    fun shutdown(status: CallStatus) {
        synchronized(lock) {
            // A second shutdown, from another failure or caller, keeps the first status and
            // returns.
            if (shutdownStatus != null) return
            shutdownStatus = status
            pendingStreams.clear()
        }
    }
}
