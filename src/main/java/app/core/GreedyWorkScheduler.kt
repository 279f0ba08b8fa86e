package app.core

import android.content.Context
import android.text.TextUtils
import kotlin.math.max

/**
 * Runs work in-process. Work that is not due yet goes to mDelayScheduler, due work with
 * constraints gets a launched job in mJobs, and due work without constraints starts at once.
 */
class GreedyWorkScheduler(
    private val mContext: Context,
    private val mConfiguration: Configuration,
    trackers: NetworkStateTracker,
    private val mWorkManagerImpl: WorkProcessor,
    private val mTracker: WorkLauncher,
    private val mBackgroundExecutor: WorkRunner
) : Scheduler, ConstraintsCallback, ExecutionListener {

    private val mDelayScheduler: DelayedWorkTracker
    private val mConstraintsTracker: DelayedStopper
    private var mIsScheduled: Boolean = false
    /**
     * Null means the device check has not run yet. It runs on the first schedule or cancel call
     * and the result is cached.
     */
    private var mIsAvailable: Boolean? = null
    /**
     * mJobs and mDelays are read and written only under mLock, because onExecuted can run on
     * another thread.
     */
    private val mJobs: MutableMap<WorkGenerationalId, Lifecycle> = HashMap()
    private val mLock = Any()
    private val mStartedWorks: StartedWorkRegistry = StartedWorkRegistry(8)
    private val mDelays: MutableMap<WorkGenerationalId, DelayInfo> = HashMap()
    private val mWorkVerifier: ConstraintTrackerWrapper

    init {
        val runnableScheduler = mConfiguration.runnableScheduler
        mDelayScheduler = DelayedWorkTracker(this, runnableScheduler, mConfiguration.clock)
        mConstraintsTracker = DelayedStopper(runnableScheduler, mTracker)
        mWorkVerifier = ConstraintTrackerWrapper(trackers)
    }

    override fun isRetaining(): Boolean {
        return false
    }

    override fun scheduleWork(vararg workSpecs: WorkSpec) {
        if (mIsAvailable == null) {
            mIsAvailable = DeviceChecks.isAvailable(mContext, mConfiguration)
        }
        if (mIsAvailable == false) {
            WorkLogger.get()
            return
        }
        // If we have not already, register this  scheduler with the Processor.
        if (!mIsScheduled) {
            mWorkManagerImpl.addExecutionListener(this)
            mIsScheduled = true
        }
        val constrainedWorkSpecs = HashSet<WorkSpec>()
        val constrainedWorkSpecIds = HashSet<String>()
        for (workSpec in workSpecs) {
            val generationalId = WorkSpecs.toGenerationalId(workSpec)
            // Work that already holds a start token is skipped, so a repeated schedule call does
            // not start it twice.
            if (!mStartedWorks.contains(generationalId)) {
                var nextRunTime: Long
                synchronized(mLock) {
                    val id = WorkSpecs.toGenerationalId(workSpec)
                    var workInfo = mDelays[id]
                    // The first sighting records the current retryCount and time as the baseline
                    // for the retry penalty.
                    if (workInfo == null) {
                        val runAttemptCount = workSpec.retryCount
                        workInfo = DelayInfo(
                            runAttemptCount,
                            System.currentTimeMillis()
                        )
                        mDelays[id] = workInfo
                    }
                    // The first 5 retries after the baseline add no delay; each later retry adds
                    // 30 s. Example: baseline attempts 2 and retryCount now 9 gives 9-2-5 = 2, so
                    // 60000 ms after startTime.
                    nextRunTime = workInfo.startTime + MAX_PENALTY_TIME_MILLIS * max(
                        (workSpec.retryCount - workInfo.attempts - MIN_PENALTY_FACTOR),
                        0
                    )
                }
                // Earliest allowed run time, including the retry penalty.
                val triggerAt = max(workSpec.calculateNextRunTime(), nextRunTime)
                val now = System.currentTimeMillis()
                // Specs in any state other than ENQUEUED are ignored here.
                if (workSpec.state == WorkState.ENQUEUED) {
                    if (now < triggerAt) {
                        // Start and track delayed work.
                        mDelayScheduler.schedule(workSpec, triggerAt)
                    } else if (workSpec.hasConstraints()) {
                        // Restricted constraints and content URI triggers are not tracked by this
                        // scheduler; such specs are only logged.
                        if (workSpec.constraints.isRestricted) {
                            WorkLogger.get()
                            workSpec.toString()
                        } else if (workSpec.constraints.contentUriTriggers.isNotEmpty()) {
                            WorkLogger.get()
                            workSpec.toString()
                        } else {
                            constrainedWorkSpecs.add(workSpec)
                            constrainedWorkSpecIds.add(workSpec.id)
                        }
                    } else {
                        val wg = WorkSpecs.toGenerationalId(workSpec)
                        if (!mStartedWorks.contains(wg)) {
                            // Schedule a execute the work.
                            WorkLogger.get()
                            val token = mStartedWorks.tokenFor(wg)
                            mConstraintsTracker.startTracking(token)
                            mTracker.taskExecutor.startCommand(
                                StartWorkCommand(mTracker.processor, token, null)
                            )
                        }
                    }
                }
            }
        }
        // Jobs are launched after the loop under mLock, so the containsKey check and the put
        // cannot interleave and each id gets at most one job.
        synchronized(mLock) {
            if (constrainedWorkSpecs.isNotEmpty()) {
                TextUtils.join(",", constrainedWorkSpecIds)
                WorkLogger.get()
                for (spec in constrainedWorkSpecs) {
                    val id = WorkSpecs.toGenerationalId(spec)
                    if (!mJobs.containsKey(id)) {
                        val job = ConstraintJobs.listen(
                            mWorkVerifier, spec, mBackgroundExecutor.taskCoroutineDispatcher, this
                        )
                        mJobs[id] = job
                    }
                }
            }
        }
    }

    override fun cancelWork(workSpecId: String) {
        if (mIsAvailable == null) {
            mIsAvailable = DeviceChecks.isAvailable(mContext, mConfiguration)
        }
        if (mIsAvailable == false) {
            WorkLogger.get()
            return
        }
        // If we have not already, register this  scheduler with the Processor.
        if (!mIsScheduled) {
            mWorkManagerImpl.addExecutionListener(this)
            mIsScheduled = true
        }
        WorkLogger.get()
        mDelayScheduler.cancel(workSpecId)
        // removeAll returns every token for this spec id, across generations. Each one is
        // untracked and stopped with the fixed reason -512.
        val inFlightWork = mStartedWorks.removeAll(workSpecId)
        for (id in inFlightWork) {
            mConstraintsTracker.stopTracking(id)
            mTracker.stopWork(id, -512)
        }
    }

    /**
     * Releases the start token and cancels the constraint job. mDelays is kept when
     * needsReschedule, so the retry-penalty baseline survives into the next attempt.
     */
    override fun onExecuted(workGenerationalId: WorkGenerationalId, needsReschedule: Boolean) {
        val workSpecToken = mStartedWorks.remove(workGenerationalId)
        if (workSpecToken != null) {
            mConstraintsTracker.stopTracking(workSpecToken)
        }
        val job = synchronized(mLock) { mJobs.remove(workGenerationalId) }
        if (job != null) {
            WorkLogger.get()
            workGenerationalId.toString()
            job.cancel(null)
        }
        if (!needsReschedule) {
            synchronized(mLock) { mDelays.remove(workGenerationalId) }
        }
    }

    override fun onConstraintChanged(workSpec: WorkSpec, constraintsState: ConstraintsState) {
        val id = WorkSpecs.toGenerationalId(workSpec)
        // A met state starts the work only if it has no token yet, so repeated notifications start
        // it once.
        if (constraintsState is ConstraintsMet) {
            if (!mStartedWorks.contains(id)) {
                WorkLogger.get()
                id.toString()
                val workSpecToken = mStartedWorks.tokenFor(id)
                mConstraintsTracker.startTracking(workSpecToken)
                mTracker.taskExecutor.startCommand(
                    StartWorkCommand(mTracker.processor, workSpecToken, null)
                )
            }
        } else {
            WorkLogger.get()
            id.toString()
            val workSpecToken = mStartedWorks.remove(id)
            if (workSpecToken != null) {
                mConstraintsTracker.stopTracking(workSpecToken)
                // Any state other than ConstraintsMet is assumed to be ConstraintsNotMet; any
                // other subtype would throw ClassCastException here.
                val stopReason = (constraintsState as ConstraintsNotMet).reason
                mTracker.stopWork(workSpecToken, stopReason)
            }
        }
    }

    companion object {
        private const val MAX_PENALTY_TIME_MILLIS = 30000L
        private const val MIN_PENALTY_FACTOR = 5
        private val TAG = WorkLogger.tagWithPrefix("GreedyScheduler")
    }
}
