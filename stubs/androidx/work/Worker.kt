// Stand-in for androidx.work.Worker (WorkManager, served only from Google's Maven): a worker whose
// doWork runs on the background executor; TaskRunnable's Worker branch runs it into mFuture.
package androidx.work

import android.content.Context
import app.core.PendingFuture
import app.core.ResultFuture
import app.core.TaskRunnable

abstract class Worker(context: Context, workerParams: WorkerParameters) :
    ListenableWorker(context, workerParams) {

    @JvmField
    val mFuture = ResultFuture()

    /** Does the work synchronously on a background thread. */
    abstract fun doWork(): Result

    override fun startWork(): PendingFuture {
        // Kinds outside TaskRunnable's numbered cases run the Worker branch.
        workerParams.backgroundExecutor.execute(TaskRunnable(this, WORKER_KIND))
        return mFuture
    }

    private companion object {
        const val WORKER_KIND = 27
    }
}
