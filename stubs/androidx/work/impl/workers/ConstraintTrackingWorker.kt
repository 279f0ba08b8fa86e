// Stand-in for androidx.work.impl.workers.ConstraintTrackingWorker (WorkManager, served only from
// Google's Maven): runs the worker named in its input once that work's constraints hold, and
// answers retry when they stop holding. RunnableDispatcher (kind 9) and
// DispatchRunnable (kind 6) read its fields.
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
    val workerParameters: WorkerParameters = workerParameters

    /** Guards [areConstraintsUnmet] together with the writes to [future]. */
    @JvmField
    val lock = Object()

    /** Set once the constraints stopped holding. */
    @Volatile
    @JvmField
    var areConstraintsUnmet: Boolean = false

    /** This worker's result. */
    @JvmField
    val future = ResultFuture()

    /** The worker it runs. */
    @JvmField
    var delegate: ListenableWorker? = null

    override fun startWork(): PendingFuture {
        workerParams.backgroundExecutor.execute(RunnableDispatcher(this, 9))
        return future
    }

    override fun onConstraintChanged(workSpec: WorkSpec, constraintsState: ConstraintsState) {
        if (constraintsState is ConstraintsNotMet) {
            synchronized(lock) { areConstraintsUnmet = true }
        }
    }
}
