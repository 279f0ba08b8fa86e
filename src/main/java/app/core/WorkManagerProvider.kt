/*
 * Wires the in-process work manager together. One provider per application object builds the
 * configuration, an in-memory store, network tracking, the serial WorkRunner, the processor and
 * the greedy scheduler. Works enter through WorkRequestEnqueuer, which stores them in WorkSpecDao
 * and hands them to the scheduler. When a run ends, the processor's listener queues a pass that
 * hands every enqueued spec to the scheduler again. The DAO's methods are synchronized, so it can
 * be read and written from any thread.
 */
package app.core

import android.content.Context

/**
 * The app's work manager: stores works, runs them in this process through [GreedyWorkScheduler]
 * when due and their constraints hold, and hands them back to the scheduler after each run.
 */
class WorkManagerProvider private constructor(private val appContext: Context) {
    private val configuration = Configuration(ConfigurationBuilder())
    val database = WorkDatabase()
    val networkStateTracker = NetworkStateTracker(appContext)
    /**
     * The processor and the launcher post their bookkeeping to this one serial runner, so those
     * steps never overlap.
     */
    val workTaskExecutor = WorkRunner(configuration.serialExecutor)
    private val processor = WorkProcessor(appContext, configuration, database, workTaskExecutor)
    val scheduler: Scheduler = GreedyWorkScheduler(
        appContext, configuration, networkStateTracker, processor, TaskLauncher(processor, workTaskExecutor), workTaskExecutor
    )

    init {
        // Queued on the task executor, so the scheduler's own end-of-run bookkeeping is done first.
        processor.addExecutionListener { _, _ -> workTaskExecutor.startCommand { scheduleEnqueued() } }
    }

    private fun scheduleEnqueued() {
        // Every enqueued spec goes back to the scheduler, not only the one that just ran.
        val enqueued = database.workSpecDao().getEnqueued()
        if (enqueued.isNotEmpty()) {
            scheduler.scheduleWork(*enqueued.toTypedArray())
        }
    }

    companion object {
        private var instance: WorkManagerProvider? = null

        /** The work manager of [context]'s application, made on first use. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManagerProvider {
            val app = context.applicationContext
            // One per application object: a host that makes a new application gets a new one.
            return instance?.takeIf { it.appContext === app }
                ?: WorkManagerProvider(app).also { instance = it }
        }
    }
}

/** The work manager's store of works, kept for the life of the process. */
class WorkDatabase {
    private val workSpecDao = WorkSpecDao()

    fun workSpecDao(): WorkSpecDao = workSpecDao
}

class WorkSpecDao {
    /**
     * Keyed by spec id in insertion order. Inserting the same id again replaces the spec but keeps
     * its original position.
     */
    private val specs = LinkedHashMap<String, WorkSpec>()
    /**
     * Name and id pairs in insertion order. Duplicates are kept, so one name may list several ids,
     * returned oldest first.
     */
    private val names = ArrayList<Pair<String, String>>()

    @Synchronized
    fun getWorkSpec(id: String): WorkSpec? = specs[id]

    @Synchronized
    fun getWorkSpecIdsForName(name: String): List<String> =
        names.filter { it.first == name }.map { it.second }

    @Synchronized
    fun insert(name: String, workSpec: WorkSpec) {
        specs[workSpec.id] = workSpec
        names.add(name to workSpec.id)
    }

    @Synchronized
    fun getEnqueued(): List<WorkSpec> = specs.values.filter { it.state == WorkState.ENQUEUED }
}

/**
 * Enqueues [requests] as the unique work [name]. When work of that name is stored already, policy
 * KEEP (1) leaves it as it is; any other policy (UPDATE, 2) gives it the new request's settings in
 * place, under a new generation, keeping its id and its place in its period.
 */
class WorkRequestEnqueuer(
    private val workManager: WorkManagerProvider,
    private val name: String,
    private val policy: Int,
    private val requests: List<WorkRequest>
) {
    fun enqueue() {
        val dao = workManager.database.workSpecDao()
        for (request in requests) {
            // The lookup repeats for each request. With several requests, only the first is
            // inserted under the name, and later ones find it as existing.
            val existing = dao.getWorkSpecIdsForName(name).firstOrNull()?.let(dao::getWorkSpec)
            if (existing == null) {
                // The first run time counts from this moment plus the initial delay.
                request.workSpec.lastEnqueueTime = System.currentTimeMillis()
                dao.insert(name, request.workSpec)
                workManager.scheduler.scheduleWork(request.workSpec)
            } else if (policy != KEEP) {
                // The spec object is changed in place after the cancel. Its id, retry and period
                // counts and last enqueue time therefore stay as they were.
                workManager.scheduler.cancelWork(existing.id)
                val update = request.workSpec
                existing.intervalDuration = update.intervalDuration
                existing.flexDuration = update.flexDuration
                existing.initialDelay = update.initialDelay
                existing.constraints = update.constraints
                existing.backoffPolicy = update.backoffPolicy
                existing.backoffDelayDuration = update.backoffDelayDuration
                // Tokens of the previous generation become stale; WorkProcessor.startWork ends
                // them at once with no reschedule.
                existing.generation++
                workManager.scheduler.scheduleWork(existing)
            }
        }
    }

    private companion object {
        const val KEEP = 1
    }
}
