// Stand-in for androidx.work.impl.workers.ConstraintTrackingWorker (WorkManager, served only from
// Google's Maven): runs the worker named in its input once that work's constraints hold, and
// answers retry when they stop holding. Its fields keep the obfuscated names that
// RunnableDispatcher (kind 9) and DispatchRunnable (kind 6) read.
package androidx.work.impl.workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.core.ConstraintsCallback
import app.core.ConstraintsNotMet
import app.core.ConstraintsState
import app.core.PendingFuture
import app.core.ResultFuture
import app.core.RunnableDispatcher
import app.core.WorkSpec

class ConstraintTrackingWorker(appContext: Context, workerParameters: WorkerParameters) :
    ListenableWorker(appContext, workerParameters), ConstraintsCallback {

    /** The parameters handed on to the delegate. */
    @JvmField
    val e: WorkerParameters = workerParameters

    /** Guards [j] together with the writes to [k]. */
    @JvmField
    val f = Object()

    /** Set once the constraints stopped holding. */
    @Volatile
    @JvmField
    var j: Boolean = false

    /** This worker's result. */
    @JvmField
    val k = ResultFuture()

    /** The worker it runs. */
    @JvmField
    var l: ListenableWorker? = null

    override fun startWork(): PendingFuture {
        b.c.execute(RunnableDispatcher(this, 9))
        return k
    }

    override fun onConstraintChanged(workSpec: WorkSpec, constraintsState: ConstraintsState) {
        if (constraintsState is ConstraintsNotMet) {
            synchronized(f) { j = true }
        }
    }
}
