/*
 * Pieces of a stream's send path: a writer guarded by a finished flag, pending messages tied to a
 * cancellable handle, a serial executor and a growing limit. QueuedExecutor keeps at most one
 * drain loop on its delegate, so its tasks never overlap.
 */
package app.core

import java.io.OutputStream
import java.util.concurrent.Executor
import java.util.logging.Logger

/** A stream's outgoing side: messages are written to [writer] until the stream is [finished]. */
class StreamController(@JvmField val writer: OutputStream) {
    @Volatile
    @JvmField
    var finished = false

    fun send(payload: ByteArray) {
        // Sending after finished throws IllegalStateException before anything is written.
        check(!finished) { "Stream already finished" }
        writer.write(payload)
    }
}

/** A message waiting to be sent on the stream that owns [handle]. */
class PendingWrite(@JvmField val handle: ScheduledHandle, @JvmField val payload: ByteArray)

/**
 * A task scheduled for [owner] on [executor] (a stream's flush, a channel's retry); [cancel] stops
 * it from doing anything further.
 */
class ScheduledHandle(@JvmField val owner: Any?, @JvmField val executor: Executor) {
    @Volatile
    @JvmField
    var cancelled = false

    /**
     * Only sets the flag; the scheduled task must read cancelled itself to stop.
     */
    fun cancel() {
        cancelled = true
    }
}

/** Runs its tasks one at a time, in order, on [delegate]. */
class QueuedExecutor(private val delegate: Executor) : Executor {
    private val queue = ArrayDeque<Runnable>()
    private var running = false

    override fun execute(command: Runnable) {
        synchronized(queue) {
            queue.addLast(command)
            // A drain already scheduled will pick up this task, so only the first task into an
            // idle queue schedules one.
            if (running) return
            running = true
        }
        delegate.execute { drain() }
    }

    private fun drain() {
        while (true) {
            val next = synchronized(queue) {
                queue.removeFirstOrNull() ?: run {
                    // Clearing running under the same lock as execute means a task added after the
                    // queue empties starts a new drain instead of being left waiting.
                    running = false
                    null
                }
            } ?: return
            try {
                next.run()
            } catch (e: RuntimeException) {
                // A RuntimeException from a task is logged, and the loop moves on to the next
                // task.
                Logger.getLogger(QueuedExecutor::class.java.name).log(java.util.logging.Level.SEVERE, "Exception while executing runnable $next", e)
            }
        }
    }
}

/** A limit (such as a window size) that grows when it is found too small; [name] labels it in logs. */
class AdaptiveBackoff(@JvmField val name: String, initial: Int) {
    @JvmField
    val value = java.util.concurrent.atomic.AtomicInteger(initial)

    companion object {
        @JvmField
        val log: Logger = Logger.getLogger(AdaptiveBackoff::class.java.name)
    }
}

/** A request to double [backoff]'s value, which was [savedValue] when the request was made. */
class BackoffState(@JvmField val backoff: AdaptiveBackoff, @JvmField val savedValue: Int)
