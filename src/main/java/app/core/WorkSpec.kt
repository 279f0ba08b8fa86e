/*
 * The stored form of a periodic work and its schedule arithmetic. WorkSpec fields are changed in
 * place by the enqueuer on update and by WorkExecution after each run. calculateNextRunTime reads
 * retryCount, periodCount and lastEnqueueTime to give the next due time in epoch milliseconds.
 * PeriodicWorkRequestBuilder sets interval and flex equal, so requests it builds take the branch
 * without a flex window. The id and generation together form the WorkGenerationalId that names a
 * run.
 */
package app.core

import androidx.work.ListenableWorker
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.min

/** What a work needs from the network; ordered from no need to the strictest. */
enum class NetworkType {
    NOT_REQUIRED,
    CONNECTED,
    UNMETERED,
}

/** How the retry delay grows; exponential doubles it with each attempt. */
enum class BackoffPolicy {
    EXPONENTIAL,
}

/** The state of a stored work: waiting for its next run, or running. */
enum class WorkState {
    ENQUEUED,
    RUNNING,
}

/**
 * The conditions a work waits for. Of these, the constraint trackers follow the network type; the
 * two content-trigger delays are taken for the call's shape only.
 */
class WorkConstraints(
    val requiredNetworkType: NetworkType,
    val requiresCharging: Boolean,
    val requiresDeviceIdle: Boolean,
    val requiresBatteryNotLow: Boolean,
    val requiresStorageNotLow: Boolean,
    contentTriggerUpdateDelayMillis: Long,
    contentTriggerMaxDelayMillis: Long,
    val contentUriTriggers: Set<ContentUriTrigger>
) {
    /** Device idle is a restricted constraint: the in-process scheduler does not track it. */
    val isRestricted: Boolean
        get() = requiresDeviceIdle
}

/** The stored form of a work: what runs, when, and under which conditions. */
class WorkSpec(val id: String, val workerClassName: String) {
    /**
     * Volatile, so a change made on one thread is seen by the others that check the state.
     */
    @Volatile
    var state: WorkState = WorkState.ENQUEUED
    var intervalDuration: Long = 0L
    var flexDuration: Long = 0L
    /** Delay of the first run after enqueueing. */
    var initialDelay: Long = 0L
    var constraints: WorkConstraints =
        WorkConstraints(NetworkType.NOT_REQUIRED, false, false, false, false, -1L, -1L, emptySet())
    var backoffPolicy: BackoffPolicy = BackoffPolicy.EXPONENTIAL
    /**
     * The base backoff delay is 30 s.
     */
    var backoffDelayDuration: Long = 30_000L
    /** Runs that answered retry since the last completed run. */
    @Volatile
    var retryCount: Int = 0
    /** When the current period (or the current retry wait) began. */
    @Volatile
    var lastEnqueueTime: Long = 0L
    /** Completed periods. */
    @Volatile
    var periodCount: Int = 0
    /** Raised when the stored work is updated in place, so old starts are told apart. */
    @Volatile
    var generation: Int = 0

    fun hasConstraints(): Boolean =
        constraints.requiredNetworkType != NetworkType.NOT_REQUIRED ||
            constraints.requiresCharging || constraints.requiresDeviceIdle ||
            constraints.requiresBatteryNotLow || constraints.requiresStorageNotLow ||
            constraints.contentUriTriggers.isNotEmpty()

    /**
     * After a retry the backoff delay (doubled per further retry, at most 5 h) counts from the
     * retry; otherwise the first period starts after the initial delay, and each later one an
     * interval after the last. With a flex shorter than the interval, a run may happen only in the
     * flex window at the end of its period.
     */
    fun calculateNextRunTime(): Long {
        if (retryCount > 0) {
            // Example: a base of 30 000 ms with retryCount 3 gives 30 000 shl 2 = 120 000 ms. The
            // shift is capped at 30 and the result at 5 h (18 000 000 ms), so large counts stay at
            // 5 h.
            val delay = min(MAX_BACKOFF_MILLIS, backoffDelayDuration shl min(retryCount - 1, 30))
            return lastEnqueueTime + delay
        }
        // Example: with interval, flex and initial delay all 6 h and enqueueing at T, the first
        // run is due at T+6 h. After a run completes at U, the next is due at U+6 h.
        val start = if (periodCount == 0) lastEnqueueTime + initialDelay else lastEnqueueTime
        return if (flexDuration != intervalDuration) {
            // Example: a 6 h interval with a 2 h flex and no initial delay puts the first run at
            // T+4 h, and later runs 6 h after each period starts.
            start + intervalDuration - (if (periodCount == 0) flexDuration else 0L)
        } else {
            start + (if (periodCount == 0) 0L else intervalDuration)
        }
    }

    override fun toString(): String = "{WorkSpec: $id}"

    private companion object {
        val MAX_BACKOFF_MILLIS = TimeUnit.HOURS.toMillis(5)
    }
}

/** A work request ready to enqueue. */
class WorkRequest(val id: UUID, val workSpec: WorkSpec)

/**
 * Builds a periodic request running [workerClass] every [repeatIntervalHours]. With
 * [runsInitially] the first run is due at once; otherwise one interval after enqueueing.
 */
class PeriodicWorkRequestBuilder(workerClass: Class<out ListenableWorker>, repeatIntervalHours: Long) {
    val workSpec = WorkSpec(UUID.randomUUID().toString(), workerClass.name).apply {
        intervalDuration = TimeUnit.HOURS.toMillis(repeatIntervalHours)
        // Flex equal to the interval means runs are not confined to a window.
        flexDuration = intervalDuration
    }
    var runsInitially: Boolean = false

    fun build(): WorkRequest {
        // runsInitially is read only here, so changing it after build() does not affect the
        // request already built.
        workSpec.initialDelay = if (runsInitially) 0L else workSpec.intervalDuration
        // The request shares this builder's WorkSpec object, so building twice gives two requests
        // over one spec.
        return WorkRequest(UUID.fromString(workSpec.id), workSpec)
    }
}

/** A work's id together with its generation. */
data class WorkGenerationalId(val workSpecId: String, val generation: Int)

object WorkSpecs {
    @JvmStatic
    fun toGenerationalId(workSpec: WorkSpec): WorkGenerationalId =
        WorkGenerationalId(workSpec.id, workSpec.generation)
}
