/*
 * Three small glue classes: a Runnable that falls back to the activity's own back handling, a
 * holder for what a view model factory needs, and a Runnable that posts a report to an executor.
 */
package app.core

import android.os.Bundle
import android.app.Application
import java.util.concurrent.Executor

/** The activity's own back behaviour (kind 1), run when no back callback takes a press. */
class ActivityCallback(private val owner: ActivityBase, private val kind: Int) : Runnable {
    @Suppress("DEPRECATION")
    override fun run() {
        owner.onBackPressed()
    }
}

/** What a view model factory of [owner] starts from: its application and the intent's extras. */
class ViewModelFactory(val application: Application, val owner: ActivityBase, val defaultArgs: Bundle?)

/** Runs [report] (reportFullyDrawn) through [executor]. */
class ReportFullyDrawnRunnable(private val executor: Executor, private val report: () -> Any?) : Runnable {
    override fun run() {
        // report runs on the executor's thread, not on the caller's.
        executor.execute { report() }
    }
}
