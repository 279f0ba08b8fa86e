// Stand-in for com.google.firebase.firestore.util.Util (Cloud Firestore): small helpers the client
// hands to executors and tasks.
package com.google.firebase.firestore.util

import com.google.android.gms.tasks.Task

object Util {
    /** Rethrows [e] on the thread that runs it (posted to the main thread to crash it). */
    @JvmStatic
    fun rethrow(e: RuntimeException) {
        throw e
    }

    /** A continuation that drops a task's result, passing its failure on. */
    @JvmStatic
    fun dropResult(task: Task<*>): Any? {
        if (!task.isSuccessful) throw task.exception ?: IllegalStateException("Task did not complete")
        return null
    }
}
