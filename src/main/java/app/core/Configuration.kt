package app.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

 class Configuration internal constructor(builder: ConfigurationBuilder) {
    /**
     * Executor created with the flag set to `false`.
     */
    public val defaultExecutor: ExecutorService = ExecutorFactory.createExecutor(false)

    /**
     * Executor created with the flag set to `true`.
     */
    public val serialExecutor: ExecutorService = ExecutorFactory.createExecutor(true)

    public val taskExecutor : TextMatcher  = TextMatcher(23)

    /**
     * The default worker factory.
     */
    public val workerFactory : StandardWorkerFactory = StandardWorkerFactory()

    public val clock : ConfigurationBuilder = ConfigurationBuilder.DEFAULT_CLOCK

    public val runnableScheduler : RunnableScheduler = RunnableScheduler(17)

    public val minimumLoggingLevel : Int = 4

    /**
     * Int.MAX_VALUE puts no practical upper bound on scheduler ids.
     */
    public val maxJobSchedulerId : Int = Int.MAX_VALUE

    public val maxSchedulerLimit : Int = 20

    /**
     * Scheduler limits range from 8 at least to 20 at most.
     */
    public val minSchedulerLimit : Int = 8
}

/**
 * Builds a [Configuration]; its [DEFAULT_CLOCK] instance is also the clock the work manager reads
 * the time from.
 */
class ConfigurationBuilder {
    fun currentTimeMillis(): Long = System.currentTimeMillis()

    companion object {
        @JvmField
        val DEFAULT_CLOCK = ConfigurationBuilder()
    }
}

object ExecutorFactory {
    /**
     * A pool of 2 to 4 threads named by [NamedThreadFactory]: "WM.task-N" for the task executor
     * (flag true), "androidx.work-N" for the workers' executor.
     */
    @JvmStatic
    fun createExecutor(isTaskExecutor: Boolean): ExecutorService =
        Executors.newFixedThreadPool(
            max(2, min(Runtime.getRuntime().availableProcessors() - 1, 4)),
            NamedThreadFactory(isTaskExecutor)
        )
}

/** The default worker factory: workers are made by [WorkerCreator] from their class names. */
class StandardWorkerFactory

/**
 * Runs runnables after a delay on the main thread, and cancels them. [kind] is the selector the
 * caller passes; this scheduler has the one behaviour.
 */
class RunnableScheduler(@Suppress("UNUSED_PARAMETER") kind: Int) {
    private val handler = Handler(Looper.getMainLooper())

    fun scheduleWithDelay(delayInMillis: Long, runnable: Runnable) {
        handler.postDelayed(runnable, delayInMillis)
    }

    fun cancel(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }
}
