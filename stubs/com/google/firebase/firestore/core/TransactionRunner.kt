// Stand-in for com.google.firebase.firestore.core.TransactionRunner (Cloud Firestore): runs a
// transaction's update function and completes [source] with its outcome.
package com.google.firebase.firestore.core

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class TransactionRunner<TResult>(
    private val updateFunction: () -> Task<TResult>,
    @JvmField val source: TaskCompletionSource<TResult>
) {
    private fun attempt() {
        val task = try {
            updateFunction()
        } catch (e: Exception) {
            source.setException(e)
            return
        }
        task.addOnSuccessListener { source.setResult(it) }
        // A failure ends the transaction here; Firestore retries a retryable failure, with
        // backoff.
        task.addOnFailureListener { source.setException(it) }
    }

    companion object {
        /** Runs one attempt of [runner]'s transaction. */
        @JvmStatic
        fun runAttempt(runner: TransactionRunner<*>) {
            runner.attempt()
        }
    }
}
