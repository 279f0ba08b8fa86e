// Stand-in for com.google.firebase.firestore.util.ExponentialBackoff (Cloud Firestore): runs a
// retried operation once its backoff delay has passed, noting when it last ran.
package com.google.firebase.firestore.util

class ExponentialBackoff {
    /** When the operation last ran (System.currentTimeMillis), 0 before the first attempt. */
    @Volatile
    internal var lastAttemptTime = 0L

    companion object {
        @JvmStatic
        fun runAttempt(backoff: ExponentialBackoff, operation: Runnable) {
            backoff.lastAttemptTime = System.currentTimeMillis()
            operation.run()
        }
    }
}
