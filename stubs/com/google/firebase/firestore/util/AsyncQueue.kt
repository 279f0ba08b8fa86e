// Stand-in for com.google.firebase.firestore.util.AsyncQueue (Cloud Firestore): the client's
// worker queue with its delayed tasks, each scheduled under a TimerId.
package com.google.firebase.firestore.util

class AsyncQueue {
    /** Delayed tasks not yet run, in the order they were scheduled. */
    internal val delayedTasks = ArrayList<DelayedTask>()

    enum class TimerId {
        ALL,
        LISTEN_STREAM_CONNECTION_BACKOFF,
        WRITE_STREAM_CONNECTION_BACKOFF,
        ONLINE_STATE_TIMEOUT
    }

    /** A task run once its delay elapses, or earlier through [runDelayedTasksUntil]. */
    class DelayedTask(@JvmField val queue: AsyncQueue, @JvmField val timerId: TimerId, private val task: Runnable) {
        companion object {
            /** Runs [delayed] unless it already ran; it leaves the queue's delayed tasks. */
            @JvmStatic
            fun handleDelayElapsed(delayed: DelayedTask) {
                val scheduled = synchronized(delayed.queue.delayedTasks) { delayed.queue.delayedTasks.remove(delayed) }
                if (scheduled) delayed.task.run()
            }
        }
    }

    companion object {
        /** Runs the delayed tasks in order up to and including the first with [lastTimerId]; ALL runs them all. */
        @JvmStatic
        fun runDelayedTasksUntil(queue: AsyncQueue, lastTimerId: TimerId) {
            // Runs tasks in scheduling order and, for an unscheduled timer id, runs them all;
            // Firestore runs them by due time and rejects a timer id not scheduled.
            while (true) {
                val next = synchronized(queue.delayedTasks) { queue.delayedTasks.firstOrNull() } ?: return
                DelayedTask.handleDelayElapsed(next)
                if (lastTimerId != TimerId.ALL && next.timerId == lastTimerId) return
            }
        }

        /** Fails on the thread that runs it: an internal error of the queue. */
        @JvmStatic
        fun panic(t: Throwable) {
            if (t is Error) throw t
            throw RuntimeException("Internal error in Cloud Firestore", t)
        }
    }
}
