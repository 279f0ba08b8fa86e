// Stand-in for androidx.work.CoroutineWorker (WorkManager, served only from Google's Maven): a
// worker whose suspend doWork runs in a coroutine; RunnableDispatcher reads its job and
// future.
package androidx.work

import android.content.Context
import app.core.PendingFuture
import app.core.ResultFuture
import app.core.RunnableDispatcher
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) :
    ListenableWorker(appContext, params) {

    /** The job doWork runs in. */
    @JvmField
    val job: CompletableJob = Job()

    /** The result; cancelling it cancels [job] (RunnableDispatcher kind 11). */
    @JvmField
    val future = ResultFuture()

    init {
        future.addListener(RunnableDispatcher(this, 11), params.backgroundExecutor)
    }

    /** Does the work; runs on Dispatchers.Default. */
    abstract suspend fun doWork(): Result

    override fun startWork(): PendingFuture {
        CoroutineScope(Dispatchers.Default + job).launch {
            try {
                future.set(doWork())
            } catch (t: Throwable) {
                future.setException(t)
            }
        }
        return future
    }
}
