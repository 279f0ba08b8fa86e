/*
 * Carries works from start to completion. Starting goes through StartWorkCommand to
 * WorkProcessor.startWork, which marks the spec RUNNING and builds a WorkExecution. That execution
 * creates the worker by reflection and ties the worker's future to resultFuture. When resultFuture
 * completes or is cancelled, finish() runs on the serial WorkRunner, updates the retry and period
 * counts, sets the spec back to ENQUEUED and tells every ExecutionListener, so the scheduler can
 * release the token and the provider can reschedule. The generation in WorkGenerationalId keeps
 * runs of an updated spec apart from runs of the old one.
 */
package app.core

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

/** Runs works as they are due and their constraints hold. */
interface Scheduler {
    fun scheduleWork(vararg workSpecs: WorkSpec)

    fun cancelWork(workSpecId: String)

    /** Whether the scheduler keeps works to itself once it has them (this one does not). */
    fun isRetaining(): Boolean
}

/** Told when a run of a work has ended; [needsReschedule] when it must run again soon. */
fun interface ExecutionListener {
    fun onExecuted(workGenerationalId: WorkGenerationalId, needsReschedule: Boolean)
}

/** The token a started run holds; stopping names the run by it. */
class WorkToken(val id: WorkGenerationalId)

/** The tokens of started runs, by work id and generation. */
class StartedWorkRegistry(initialCapacity: Int) {
    /**
     * Keys compare by work id and generation, so one work may hold tokens for several generations
     * at once.
     */
    private val tokens = HashMap<WorkGenerationalId, WorkToken>(initialCapacity)

    @Synchronized
    fun contains(id: WorkGenerationalId): Boolean = tokens.containsKey(id)

    @Synchronized
    fun tokenFor(id: WorkGenerationalId): WorkToken = tokens.getOrPut(id) { WorkToken(id) }

    @Synchronized
    fun remove(id: WorkGenerationalId): WorkToken? = tokens.remove(id)

    /** Removes and returns the tokens of every generation of [workSpecId]. */
    @Synchronized
    fun removeAll(workSpecId: String): List<WorkToken> {
        // filterKeys builds a separate map first, so removing from tokens does not disturb the
        // iteration.
        val removed = tokens.filterKeys { it.workSpecId == workSpecId }
        removed.keys.forEach(tokens::remove)
        return removed.values.toList()
    }
}

/** Runs the work manager's own tasks one at a time, in order, on [backingExecutor]. */
class WorkRunner(private val backingExecutor: Executor) {
    private val queue = ArrayDeque<Runnable>()
    private var draining = false

    /**
     * The task is added under the lock, and a drain starts only when none is active. At most one
     * drain runs, and tasks keep their order.
     */
    private val serial = Executor { task ->
        synchronized(queue) {
            queue.addLast(task)
            if (!draining) {
                draining = true
                // This is called while holding the queue lock. A backing executor that runs inline
                // would drain on this thread, which works because JVM monitors are reentrant.
                backingExecutor.execute { drain() }
            }
        }
    }

    /**
     * Coroutines dispatched here run through the same serial queue as startCommand tasks.
     */
    val taskCoroutineDispatcher: CoroutineDispatcher = serial.asCoroutineDispatcher()

    fun startCommand(command: Runnable) {
        serial.execute(command)
    }

    private fun drain() {
        while (true) {
            val task = synchronized(queue) {
                // draining is cleared in the same locked step that finds the queue empty. A task
                // added just afterwards therefore starts a new drain instead of being stranded.
                queue.removeFirstOrNull().also { if (it == null) draining = false }
            } ?: return
            try {
                task.run()
            } catch (t: Throwable) {
                WorkLogger.get().error(TAG, "Task failed: $t")
            }
        }
    }

    private companion object {
        val TAG = WorkLogger.tagWithPrefix("WorkRunner")
    }
}

/** Starts and stops runs for a scheduler. */
interface WorkLauncher {
    val taskExecutor: WorkRunner
    val processor: WorkProcessor

    fun stopWork(token: WorkToken, reason: Int)
}

/** The [WorkLauncher]: starts and stops go to the processor on the task executor. */
class TaskLauncher(
    override val processor: WorkProcessor,
    override val taskExecutor: WorkRunner
) : WorkLauncher {
    override fun stopWork(token: WorkToken, reason: Int) {
        // Stopping is queued on the serial runner, so it is ordered after earlier queued starts
        // and finish steps.
        taskExecutor.startCommand { processor.stopWork(token, reason) }
    }
}

/** Starts the run that [token] names; the runtime extras are not used by this work manager. */
class StartWorkCommand(
    private val processor: WorkProcessor,
    private val token: WorkToken,
    @Suppress("UNUSED_PARAMETER") runtimeExtras: Any?
) : Runnable {
    override fun run() {
        processor.startWork(token)
    }
}

/**
 * Runs works: one run at a time per work, each through a [WorkExecution]; listeners hear of every
 * run's end.
 */
class WorkProcessor(
    private val context: Context,
    private val configuration: Configuration,
    private val database: WorkDatabase,
    private val taskExecutor: WorkRunner
) {
    private val listeners = CopyOnWriteArrayList<ExecutionListener>()
    private val running = HashMap<String, WorkExecution>()

    fun addExecutionListener(listener: ExecutionListener) {
        listeners.add(listener)
    }

    /**
     * Starts the run of the stored work [token] names, if it is idle. A token of a work that is gone
     * or of an older generation ends at once, so the scheduler releases it.
     */
    fun startWork(token: WorkToken): Boolean {
        val workSpec = database.workSpecDao().getWorkSpec(token.id.workSpecId)
        // Example: a token for generation 0, after WorkRequestEnqueuer raised the spec to
        // generation 1, is reported as executed with needsReschedule false, and the method returns
        // false.
        if (workSpec == null || workSpec.generation != token.id.generation) {
            notifyExecuted(token.id, false)
            return false
        }
        val execution = synchronized(running) {
            // The check and the put share one lock, so two starts of the same work cannot both
            // pass. A refused start notifies no listener.
            if (workSpec.state != WorkState.ENQUEUED || running.containsKey(workSpec.id)) {
                return false
            }
            // WorkExecution.finish sets the state back to ENQUEUED however the run ends.
            workSpec.state = WorkState.RUNNING
            WorkExecution(context, workSpec, token, this).also { running[workSpec.id] = it }
        }
        // The worker runs on the configuration's default executor, while completion handling goes
        // through the serial runner.
        execution.run(configuration.defaultExecutor, Executor { taskExecutor.startCommand(it) })
        return true
    }

    /** Stops the run [token] started; it ends as interrupted and waits to run again. */
    fun stopWork(token: WorkToken, @Suppress("UNUSED_PARAMETER") reason: Int): Boolean {
        val execution = synchronized(running) {
            // The identity check ignores a token that does not belong to the current run of this
            // work.
            running[token.id.workSpecId]?.takeIf { it.token === token }
        } ?: return false
        // After the cancel, finish() treats the run as stopped: counts stay unchanged, the state
        // returns to ENQUEUED and needsReschedule is true. The result is false when the future had
        // already completed.
        return execution.resultFuture.cancel(true)
    }

    internal fun onExecuted(execution: WorkExecution, needsReschedule: Boolean) {
        // The run is removed before listeners hear of it, so a reschedule triggered by a listener
        // can start the work again.
        synchronized(running) { running.remove(execution.workSpec.id) }
        notifyExecuted(execution.token.id, needsReschedule)
    }

    private fun notifyExecuted(id: WorkGenerationalId, needsReschedule: Boolean) {
        // The copy-on-write list lets listeners be added while this loop iterates.
        for (listener in listeners) {
            listener.onExecuted(id, needsReschedule)
        }
    }
}

/**
 * One run of a work: makes its worker, starts it unless stopped first, and when [resultFuture]
 * completes records the outcome on the work: a retry waits for the backoff, any other end of a
 * periodic work begins its next period, and a stopped run waits for its next chance.
 */
class WorkExecution(
    private val context: Context,
    val workSpec: WorkSpec,
    val token: WorkToken,
    private val processor: WorkProcessor
) {
    @JvmField
    val resultFuture = ResultFuture()
    private var worker: ListenableWorker? = null

    fun run(workerExecutor: Executor, taskExecutor: Executor) {
        // Registered before anything else, so even a failure to create the worker reaches
        // finish().
        resultFuture.addListener(Runnable { finish() }, taskExecutor)
        // workSpec.id must be a UUID string, since fromString throws otherwise. The worker's input
        // data is always empty.
        val params = WorkerParameters(UUID.fromString(workSpec.id), Data(emptyMap()), workerExecutor)
        val created = WorkerCreator.createWorker(context, workSpec.workerClassName, params)
        if (created == null) {
            // A class that cannot be loaded or built ends the run as a failure, which finish()
            // counts as a completed period.
            resultFuture.set(FailureResult())
            return
        }
        worker = created
        // The worker starts only if the run has not been stopped meanwhile.
        DispatchRunnable(21, WorkStarter(resultFuture, this), resultFuture).run()
    }

    /** Starts the worker; stopping the run then cancels the worker's own future too. */
    fun start(): PendingFuture {
        // worker is set in run() before the starter can reach this call.
        val workerFuture = worker!!.startWork()
        resultFuture.addListener(DispatchRunnable(CANCEL_WORKER_KIND, this, workerFuture), InlineExecutor(1))
        return workerFuture
    }

    private fun finish() {
        val outcome = when {
            // A cancelled run has no outcome, and get() is not called for it.
            resultFuture.isCancelled -> null
            else -> try {
                resultFuture.get()
            } catch (e: ExecutionException) {
                // An exception thrown by the worker arrives wrapped. It is logged and handled as a
                // failure.
                WorkLogger.get().error(TAG, "${workSpec.workerClassName} failed: ${e.cause}")
                FailureResult()
            }
        }
        val now = System.currentTimeMillis()
        when {
            outcome == null -> Unit
            // On a retry, periodCount stays the same and the wait restarts now, so
            // calculateNextRunTime takes its backoff branch.
            outcome is RetryResult -> {
                workSpec.retryCount++
                workSpec.lastEnqueueTime = now
            }
            else -> {
                // Success and failure both close the period. Retries reset, and the next run
                // counts from now.
                workSpec.periodCount++
                workSpec.retryCount = 0
                workSpec.lastEnqueueTime = now
            }
        }
        workSpec.state = WorkState.ENQUEUED
        // needsReschedule is true for stopped and retried runs and false for ended periods.
        processor.onExecuted(this, outcome == null || outcome is RetryResult)
    }

    private companion object {
        /** DispatchRunnable's default case. */
        const val CANCEL_WORKER_KIND = -1
        val TAG = WorkLogger.tagWithPrefix("WorkExecution")
    }
}

/** Starts [work] unless [progressFuture] was cancelled (DispatchRunnable kind 21). */
class WorkStarter(@JvmField val progressFuture: PendingFuture, @JvmField val work: WorkExecution)

object WorkerCreator {
    private val TAG = WorkLogger.tagWithPrefix("WorkerCreator")

    /** Makes the worker named [className] through its (Context, WorkerParameters) constructor. */
    @JvmStatic
    fun createWorker(context: Context, className: String, params: WorkerParameters): ListenableWorker? =
        try {
            // asSubclass throws for a class that is not a ListenableWorker. Any throwable,
            // including one from the constructor, gives null.
            Class.forName(className).asSubclass(ListenableWorker::class.java)
                .getDeclaredConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, params)
        } catch (t: Throwable) {
            WorkLogger.get().error(TAG, "Could not create worker $className: $t")
            null
        }
}

object DeviceChecks {
    /** Work runs only in the app's own (default) process. */
    @JvmStatic
    fun isAvailable(context: Context, @Suppress("UNUSED_PARAMETER") configuration: Configuration): Boolean {
        // Application.getProcessName exists from API 28. Older devices look up this pid among the
        // running processes, which can give null and so false.
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            context.getSystemService(ActivityManager::class.java)?.runningAppProcesses
                ?.firstOrNull { it.pid == Process.myPid() }?.processName
        }
        // The default process's name equals applicationInfo.processName, so any other process gets
        // false.
        return processName == context.applicationInfo.processName
    }
}
