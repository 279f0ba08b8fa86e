// Stand-in for androidx.work.ListenableWorker (WorkManager, served only from Google's Maven):
// the base of the app's workers, with the members the app's work code calls.
package androidx.work

import android.content.Context
import app.core.PendingFuture

/**
 * Result has no success, retry or failure factories here, unlike WorkManager's.
 */
abstract class ListenableWorker(
    /** The application context. */
    @JvmField val applicationContext: Context,
    /** The parameters: id, input data and background executor. */
    @JvmField val workerParams: WorkerParameters
) {
    /** Starts the work; the returned future completes with its [Result]. */
    abstract fun startWork(): PendingFuture

    /** A worker's answer; the app's RetryResult and FailureResult are the other kinds. */
    abstract class Result {
        /** The work finished successfully. */
        class Success : Result()
    }
}
