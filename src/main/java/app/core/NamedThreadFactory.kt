/*
 * Supplies threads named with one of two prefixes, chosen by isTaskExecutor, followed by a
 * per-factory counter.
 */
package app.core

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * A [ThreadFactory] that names its threads "WM.task-N" or "androidx.work-N".
 */
class NamedThreadFactory(@JvmField val isTaskExecutor: Boolean) : ThreadFactory {
    @JvmField
    val threadCount = AtomicInteger(0)

    override fun newThread(runnable: Runnable): Thread {
        // incrementAndGet numbers the first thread 1 and keeps names unique even when threads are
        // created concurrently.
        return Thread(
            runnable,
            (if (isTaskExecutor) "WM.task-" else "androidx.work-") + threadCount.incrementAndGet()
        );
    }
}
