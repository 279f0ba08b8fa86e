/*
 * Decides when each work spec may start, then starts it. Specs whose run time is still ahead go to
 * mDelayScheduler, and ready specs with trackable constraints get a coroutine job that reports
 * back through onConstraintChanged. Ready specs with no constraints start at once through
 * mWorkLauncher. A token from mStartedWorks marks each started work and is also handed to
 * mTimeLimiter; the contains checks on it keep one work from starting twice. onExecuted releases
 * the token, the constraint job and, unless a reschedule follows, the retry baseline. scheduleWork
 * and cancelWork return early when DeviceChecks.isAvailable gave false.
 */
package app.core

import android.content.Context
import kotlinx.coroutines.Job
import kotlin.math.max

class GreedyWorkScheduler(
    private val mContext: Context,
    private val mConfiguration: Configuration,
    trackers: NetworkStateTracker,
    private val mProcessor: WorkProcessor,
    private val mWorkLauncher: WorkLauncher,
    private val mBackgroundExecutor: WorkRunner
) : Scheduler, ConstraintsCallback, ExecutionListener {

    private val mDelayScheduler: DelayedWorkTracker
    /**
     * Every token started here is passed to startTracking, and on cancel, completion or unmet
     * constraints it is passed to stopTracking.
     */
    private val mTimeLimiter: DelayedStopper
    private var mRegisteredExecutionListener: Boolean = false
    /**
     * Null means the process check has not run yet. It runs on the first schedule or cancel call
     * and the result is cached.
     */
    private var mInDefaultProcess: Boolean? = null
    /**
     * mJobs and mFirstRunAttempts are read and written only under mLock, because onExecuted can
     * run on another thread.
     */
    private val mJobs: MutableMap<WorkGenerationalId, Job> = HashMap()
    private val mLock = Any()
    private val mStartedWorks: StartedWorkRegistry = StartedWorkRegistry(8)
    /**
     * Holds the DelayInfo created when an id was first scheduled, from its retryCount and the
     * wall-clock time; it is the baseline for the retry penalty below.
     */
    private val mFirstRunAttempts: MutableMap<WorkGenerationalId, DelayInfo> = HashMap()
    private val mWorkConstraintsTracker: ConstraintTrackerWrapper

    init {
        val runnableScheduler = mConfiguration.runnableScheduler
        mDelayScheduler = DelayedWorkTracker(this, runnableScheduler, mConfiguration.clock)
        mTimeLimiter = DelayedStopper(runnableScheduler, mWorkLauncher)
        mWorkConstraintsTracker = ConstraintTrackerWrapper(trackers)
    }

    override fun isRetaining(): Boolean {
        return false
    }

    override fun scheduleWork(vararg workSpecs: WorkSpec) {
        if (mInDefaultProcess == null) {
            mInDefaultProcess = DeviceChecks.isAvailable(mContext, mConfiguration)
        }
        if (mInDefaultProcess == false) {
            return
        }
        // If we have not already, register this  scheduler with the Processor.
        if (!mRegisteredExecutionListener) {
            mProcessor.addExecutionListener(this)
            mRegisteredExecutionListener = true
        }
        val constrainedWorkSpecs = HashSet<WorkSpec>()
        for (workSpec in workSpecs) {
            val generationalId = WorkSpecs.toGenerationalId(workSpec)
            // Specs that already hold a start token are skipped entirely, so scheduling the same
            // work again neither delays nor restarts it.
            if (!mStartedWorks.contains(generationalId)) {
                var nextRunTime: Long
                synchronized(mLock) {
                    val id = WorkSpecs.toGenerationalId(workSpec)
                    var workInfo = mFirstRunAttempts[id]
                    if (workInfo == null) {
                        workInfo = DelayInfo(
                            workSpec.retryCount,
                            System.currentTimeMillis()
                        )
                        mFirstRunAttempts[id] = workInfo
                    }
                    // Each retry more than NON_THROTTLE_RUN_ATTEMPT_COUNT past the recorded
                    // attempts adds PENALTY_PER_ATTEMPT_MILLIS to the recorded start time. For
                    // example, attempts 2 and retryCount 9 give max(9 - 2 - 5, 0) = 2, so
                    // nextRunTime is startTime + 60000 ms, while retryCount 7 gives 0 and no
                    // penalty.
                    nextRunTime = workInfo.startTime + PENALTY_PER_ATTEMPT_MILLIS * max(
                        (workSpec.retryCount - workInfo.attempts - NON_THROTTLE_RUN_ATTEMPT_COUNT),
                        0
                    )
                }
                // Earliest allowed run time, including the retry penalty.
                val triggerAt = max(workSpec.calculateNextRunTime(), nextRunTime)
                val now = System.currentTimeMillis()
                // Specs in any other state are ignored, though their penalty baseline was still
                // recorded above.
                if (workSpec.state == WorkState.ENQUEUED) {
                    if (now < triggerAt) {
                        // Start and track delayed work.
                        mDelayScheduler.schedule(workSpec, triggerAt)
                    } else if (workSpec.hasConstraints()) {
                        // Restricted constraints and content URI triggers are not tracked by this
                        // scheduler; such specs are skipped.
                        if (!workSpec.constraints.isRestricted && workSpec.constraints.contentUriTriggers.isEmpty()) {
                            constrainedWorkSpecs.add(workSpec)
                        }
                    } else {
                        val workId = WorkSpecs.toGenerationalId(workSpec)
                        if (!mStartedWorks.contains(workId)) {
                            // Schedule a execute the work.
                            val token = mStartedWorks.tokenFor(workId)
                            mTimeLimiter.startTracking(token)
                            mWorkLauncher.taskExecutor.startCommand(
                                StartWorkCommand(mWorkLauncher.processor, token, null)
                            )
                        }
                    }
                }
            }
        }
        // Constraint jobs are created after the loop under mLock, since mJobs is shared with
        // onExecuted. An id that already has a job keeps it, so repeated scheduling does not open
        // a second listener.
        synchronized(mLock) {
            if (constrainedWorkSpecs.isNotEmpty()) {
                for (spec in constrainedWorkSpecs) {
                    val id = WorkSpecs.toGenerationalId(spec)
                    if (!mJobs.containsKey(id)) {
                        // This scheduler is passed as the callback, so constraint updates for the
                        // spec arrive in onConstraintChanged; the job runs on the background
                        // executor's dispatcher.
                        val job = ConstraintJobs.listen(
                            mWorkConstraintsTracker, spec, mBackgroundExecutor.taskCoroutineDispatcher, this
                        )
                        mJobs[id] = job
                    }
                }
            }
        }
    }

    override fun cancelWork(workSpecId: String) {
        if (mInDefaultProcess == null) {
            mInDefaultProcess = DeviceChecks.isAvailable(mContext, mConfiguration)
        }
        if (mInDefaultProcess == false) {
            return
        }
        // If we have not already, register this  scheduler with the Processor.
        if (!mRegisteredExecutionListener) {
            mProcessor.addExecutionListener(this)
            mRegisteredExecutionListener = true
        }
        mDelayScheduler.cancel(workSpecId)
        // Each token removed for this spec id is untracked and then stopped with the reason code
        // -512.
        val inFlightWork = mStartedWorks.removeAll(workSpecId)
        for (id in inFlightWork) {
            mTimeLimiter.stopTracking(id)
            mWorkLauncher.stopWork(id, -512)
        }
    }

    /**
     * Releases the start token and cancels the constraint job. mFirstRunAttempts is kept when
     * needsReschedule, so the retry-penalty baseline survives into the next attempt.
     */
    override fun onExecuted(workGenerationalId: WorkGenerationalId, needsReschedule: Boolean) {
        val workSpecToken = mStartedWorks.remove(workGenerationalId)
        if (workSpecToken != null) {
            mTimeLimiter.stopTracking(workSpecToken)
        }
        // The job is taken out under mLock but cancelled after the lock is released.
        val job = synchronized(mLock) { mJobs.remove(workGenerationalId) }
        if (job != null) {
            job.cancel(null)
        }
        if (!needsReschedule) {
            synchronized(mLock) { mFirstRunAttempts.remove(workGenerationalId) }
        }
    }

    override fun onConstraintChanged(workSpec: WorkSpec, constraintsState: ConstraintsState) {
        val id = WorkSpecs.toGenerationalId(workSpec)
        if (constraintsState is ConstraintsMet) {
            // A token already present means this scheduler has started the work, so a repeated
            // ConstraintsMet does nothing.
            if (!mStartedWorks.contains(id)) {
                val workSpecToken = mStartedWorks.tokenFor(id)
                mTimeLimiter.startTracking(workSpecToken)
                mWorkLauncher.taskExecutor.startCommand(
                    StartWorkCommand(mWorkLauncher.processor, workSpecToken, null)
                )
            }
        } else {
            // Only work this scheduler started is stopped. Any state other than ConstraintsMet is
            // cast to ConstraintsNotMet, and its reason becomes the stop reason.
            val workSpecToken = mStartedWorks.remove(id)
            if (workSpecToken != null) {
                mTimeLimiter.stopTracking(workSpecToken)
                val stopReason = (constraintsState as ConstraintsNotMet).reason
                mWorkLauncher.stopWork(workSpecToken, stopReason)
            }
        }
    }

    companion object {
        private const val PENALTY_PER_ATTEMPT_MILLIS = 30000L
        /**
         * Retries up to this many past the recorded attempts carry no penalty; each one beyond
         * adds 30 seconds.
         */
        private const val NON_THROTTLE_RUN_ATTEMPT_COUNT = 5
        private val TAG = WorkLogger.tagWithPrefix("GreedyScheduler")
    }
}
