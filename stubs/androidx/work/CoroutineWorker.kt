// Stand-in for androidx.work.CoroutineWorker (WorkManager, served only from Google's Maven): a
// worker whose suspend doWork runs in a coroutine; the job (e) and the future (f) keep the
// obfuscated names RunnableDispatcher reads.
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
    val e: CompletableJob = Job()

    /** The result; cancelling it cancels [e] (RunnableDispatcher kind 11). */
    @JvmField
    val f = ResultFuture()

    init {
        f.addListener(RunnableDispatcher(this, 11), params.c)
    }

    /** Does the work; runs on Dispatchers.Default. */
    abstract suspend fun doWork(): Result

    override fun startWork(): PendingFuture {
        CoroutineScope(Dispatchers.Default + e).launch {
            try {
                f.set(doWork())
            } catch (t: Throwable) {
                f.setException(t)
            }
        }
        return f
    }
}
