// Stand-in for com.google.firebase.firestore.util.BackgroundQueue (Cloud Firestore): runs tasks in
// the background and signals each one's end, so the client can wait for them to drain.
package com.google.firebase.firestore.util

import java.util.concurrent.Semaphore

class BackgroundQueue {
    /** One permit per finished task. */
    internal val completed = Semaphore(0)

    companion object {
        /** Runs [task]; its end is signalled even when it throws. */
        @JvmStatic
        fun runAndSignal(queue: BackgroundQueue, task: Runnable) {
            try {
                task.run()
            } finally {
                queue.completed.release()
            }
        }
    }
}
