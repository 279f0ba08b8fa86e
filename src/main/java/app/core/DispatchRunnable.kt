/*
 * Packs many unrelated deferred actions into one Runnable type. The integer kind picks a branch,
 * and target and argument are cast to the types that branch expects. A kind paired with the wrong
 * values fails with ClassCastException only when run is called, not at construction. Most branches
 * hand the pair to a static or instance call; a few contain their own logic, such as locking,
 * cancellation checks or showing a dialog.
 */
package app.core

import android.app.Activity
import android.app.AlertDialog
import android.app.job.JobParameters
import android.graphics.Typeface
import android.util.Log
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.fenlalin.nativo.MainActivity
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.OnProgressListener
import com.google.firebase.firestore.auth.User
import com.google.firebase.firestore.bundle.BundleMetadata
import com.google.firebase.firestore.core.ActivityScope
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.local.LocalStore
import com.google.firebase.firestore.remote.ConnectivityMonitor
import com.google.firebase.firestore.remote.RemoteStore
import com.google.firebase.firestore.util.AsyncQueue
import com.google.firebase.firestore.util.BackgroundQueue
import com.google.firebase.firestore.util.ExponentialBackoff
import java.util.concurrent.Future

/**
 * Runnable that performs one of several deferred actions, chosen by [kind],
 * on a captured target and argument.
 */
class DispatchRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?
) : Runnable {
    
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Kinds 0 through 21 each have their own branch; any other value, including negatives,
        // falls through to else.
        when (kind) {
            0 -> ActivityScope.onLifecycleStopCallOnce(target as ActivityBase, argument as Runnable)
            1 -> ActivityScope.onActivityStopCallOnce(target as Activity, argument as Runnable)
            2 -> AsyncQueue.runDelayedTasksUntil(target as AsyncQueue, argument as AsyncQueue.TimerId)
            3 -> BackgroundQueue.runAndSignal(target as BackgroundQueue, argument as Runnable)
            4 -> {
                val activity = target as ActivityBase
                val dispatcher = argument as BackPressedDispatcher
                activity.addObserverForBackInvoker(dispatcher)
            }
            5 -> {
                // The listener list is cast without a check, so a list holding other element types
                // fails only when an element is used.
                val listeners = target as List<StateListener>
                val tracker = argument as StateTracker
                for (listener in listeners) {
                    // currentState is read again for each listener, so listeners can see different
                    // values if the tracker changes during the loop.
                    listener.onValueChanged(tracker.currentState)
                }
            }
            6 -> {
                val worker = target as ConstraintTrackingWorker
                val innerFuture = argument as PendingFuture
                // The check of areConstraintsUnmet and the write to future happen under the
                // worker's lock, so they act as one step.
                synchronized(worker.lock) {
                    // When constraints are unmet, the future completes with a RetryResult and
                    // innerFuture is never attached.
                    if (worker.areConstraintsUnmet) {
                        worker.future.set(RetryResult())
                    } else {
                        worker.future.setFuture(innerFuture)
                    }
                }
            }
            7 -> ExponentialBackoff.runAttempt(target as ExponentialBackoff, argument as Runnable)
            8 -> FirebaseFirestore.clearPersistence(target as FirebaseFirestore, argument as TaskCompletionSource<*>)
            9 -> FirestoreClient.terminate(target as FirestoreClient, argument as TaskCompletionSource<*>)
            10 -> FirestoreClient.changeUser(target as FirestoreClient, argument as User)
            11 -> FirestoreClient.raiseSnapshots(target as FirestoreClient, argument as List<Nothing>)
            12 -> {
                val violation = argument as PolicyViolation
                // A null target is concatenated as the text null in the log line.
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + (target as String?), violation)
                // The violation is thrown out of run, so it propagates to whatever thread or
                // executor runs this runnable.
                throw violation
            }
            // Passing false to jobFinished tells the scheduler not to reschedule the job.
            13 -> (target as JobInfoSchedulerService).jobFinished(argument as JobParameters, false)
            14 -> LoadBundleTask.notifyProgress(target as LoadBundleTask, argument as OnProgressListener<*>)
            15 -> LocalStore.saveBundle(target as LocalStore, argument as BundleMetadata)
            16 -> LocalStore.saveEntry(target as LocalStore, argument as StoreEntry)
            17 -> {
                // Each issue is formatted by ItemFormatter(3), and the results are joined one per
                // line.
                val issues = (target as SecurityReport).issues.joinToString("\n", transform = ItemFormatter(3))
                val activity = argument as MainActivity
                // The dialog cannot be cancelled, so the only way out is the Cerrar button,
                // handled by ActivityDialogListener(activity, 0).
                AlertDialog.Builder(activity).setTitle("\u26a0\ufe0f Alerta de Seguridad")
                    .setMessage("Se detectaron problemas de seguridad:\n\n" + issues
                            + "\n\nLa aplicaci\u00f3n no puede ejecutarse en este dispositivo.").setCancelable(false)
                    .setPositiveButton("Cerrar", ActivityDialogListener(activity, 0)).show()
            }
            18 -> RemoteStore.setNetworkStatus(target as RemoteStore, argument as ConnectivityMonitor.NetworkStatus)
            19 -> (target as FontLoadCallback).onFontRetrieved(argument as Typeface)
            20 -> {
                val stopper = target as DelayedStopper
                val token = argument as WorkToken
                (stopper.launcher as TaskLauncher).stopWork(token, 3)
            }
            21 -> {
                val starter = target as WorkStarter
                val future = argument as ResultFuture
                // The work starts only if progressFuture has not been marked cancelled; otherwise
                // the result future is cancelled with interruption allowed.
                if (starter.progressFuture.value !is CancellationMarker) {
                    future.setFuture(starter.work.start())
                } else {
                    future.cancel(true)
                }
            }
            else -> {
                val execution = target as WorkExecution
                val future: Future<*> = argument as PendingFuture
                // Only a cancelled execution has an effect here: the pending future is cancelled.
                // In every other case this branch does nothing.
                if (execution.resultFuture.value is CancellationMarker) {
                    future.cancel(true)
                }
            }
        }
    }
}
