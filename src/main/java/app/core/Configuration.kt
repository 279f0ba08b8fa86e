package app.core

import java.util.concurrent.ExecutorService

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

    public val trackerConfig : TrackerConfig = TrackerConfig(17)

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
