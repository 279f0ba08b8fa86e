/*
 * Decides whether background work may run and times work that is waiting or running.
 * ConstraintTrackerWrapper maps the network tracker's state to met or not met for a work's
 * required network type. It does this once through areAllConstraintsMet, or as a deduplicated flow
 * that ConstraintJobs.listen collects into a callback. DelayedWorkTracker and DelayedStopper each
 * keep one scheduled runnable per key in a locked map and cancel the earlier one when a key is
 * scheduled again. The first hands due work back to a scheduler; the second stops work that has
 * run for 90 minutes.
 */
package app.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/** Whether a work's constraints hold. */
sealed class ConstraintsState

object ConstraintsMet : ConstraintsState()

/** The constraints do not hold; [reason] is the stop reason given to work that was running. */
data class ConstraintsNotMet(val reason: Int) : ConstraintsState()

/** Told when a tracked work's constraints start or stop holding. */
interface ConstraintsCallback {
    fun onConstraintChanged(workSpec: WorkSpec, constraintsState: ConstraintsState)
}

/** Tells whether works' constraints hold, now and as they change. */
class ConstraintTrackerWrapper(private val network: NetworkStateTracker) {

    fun areAllConstraintsMet(workSpec: WorkSpec): Boolean =
        stateFor(workSpec, network.read()) == ConstraintsMet

    fun track(workSpec: WorkSpec): Flow<ConstraintsState> =
        network.state.map { stateFor(workSpec, it) }.distinctUntilChanged()

    private fun stateFor(workSpec: WorkSpec, now: NetworkStateTracker.NetworkState): ConstraintsState {
        val met = when (workSpec.constraints.requiredNetworkType) {
            NetworkType.NOT_REQUIRED -> true
            NetworkType.CONNECTED -> now.isConnected
            // Example: a connected but metered network satisfies CONNECTED but fails UNMETERED.
            NetworkType.UNMETERED -> now.isConnected && !now.isMetered
        }
        // Every unmet case reports the connectivity stop reason, because network type is the only
        // constraint checked here.
        return if (met) ConstraintsMet else ConstraintsNotMet(STOP_REASON_CONSTRAINT_CONNECTIVITY)
    }

    private companion object {
        const val STOP_REASON_CONSTRAINT_CONNECTIVITY = 7
    }
}

object ConstraintJobs {
    /**
     * Launches a job on [dispatcher] that tells [callback] the constraints' state of [workSpec],
     * first as it is and then on each change, until the job is cancelled.
     */
    @JvmStatic
    fun listen(
        tracker: ConstraintTrackerWrapper,
        workSpec: WorkSpec,
        dispatcher: CoroutineDispatcher,
        callback: ConstraintsCallback
    ): Job = CoroutineScope(dispatcher).launch {
        // collect suspends until the job is cancelled, and the callback runs on dispatcher once
        // for each distinct state.
        tracker.track(workSpec).collect { callback.onConstraintChanged(workSpec, it) }
    }
}

object ConstraintWorkerLog {
    @JvmField
    val TAG: String = WorkLogger.tagWithPrefix("ConstraintTrkngWrkr")
}

/** The retry count and time at which a scheduler first saw a work (retry-penalty baseline). */
class DelayInfo(val attempts: Int, val startTime: Long)

/**
 * Holds works that are not due yet and hands each back to [scheduler] at its run time; scheduling
 * a work again replaces its earlier run.
 */
class DelayedWorkTracker(
    private val scheduler: Scheduler,
    private val runnableScheduler: RunnableScheduler,
    private val clock: ConfigurationBuilder
) {
    private val runnables = HashMap<String, Runnable>()

    fun schedule(workSpec: WorkSpec, nextRunTime: Long) {
        val runnable = object : Runnable {
            override fun run() {
                // The two-argument remove drops the entry only if it still holds this runnable, so
                // a run that was replaced does not remove its successor.
                synchronized(runnables) { runnables.remove(workSpec.id, this) }
                scheduler.scheduleWork(workSpec)
            }
        }
        // put returns the runnable scheduled earlier for this id; cancelling it leaves only the
        // newest run.
        synchronized(runnables) { runnables.put(workSpec.id, runnable) }?.let(runnableScheduler::cancel)
        // The delay is relative to the clock: nextRunTime 10,000 read at 7,500 waits 2,500 ms,
        // while a time already past gives a zero or negative delay that runnableScheduler must
        // handle.
        runnableScheduler.scheduleWithDelay(nextRunTime - clock.currentTimeMillis(), runnable)
    }

    fun cancel(workSpecId: String) {
        synchronized(runnables) { runnables.remove(workSpecId) }?.let(runnableScheduler::cancel)
    }
}

/**
 * Stops started work that is still running after 90 minutes, with the timeout stop reason
 * (DispatchRunnable kind 20).
 */
class DelayedStopper(private val runnableScheduler: RunnableScheduler, @JvmField val launcher: WorkLauncher) {
    private val tracked = HashMap<WorkToken, Runnable>()

    fun startTracking(token: WorkToken) {
        val stop = DispatchRunnable(20, this, token)
        // Tracking the same token again cancels its earlier timeout, so the 90 minutes count from
        // the latest start.
        synchronized(tracked) { tracked.put(token, stop) }?.let(runnableScheduler::cancel)
        runnableScheduler.scheduleWithDelay(TIMEOUT_MILLIS, stop)
    }

    fun stopTracking(token: WorkToken) {
        synchronized(tracked) { tracked.remove(token) }?.let(runnableScheduler::cancel)
    }

    private companion object {
        val TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(90)
    }
}
