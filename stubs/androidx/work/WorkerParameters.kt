// Stand-in for androidx.work.WorkerParameters (WorkManager, served only from Google's Maven):
// the fields the app's work code reads.
package androidx.work

import java.util.UUID
import java.util.concurrent.Executor

/**
 * Three public fields; WorkManager has getters and more.
 */
class WorkerParameters(
    /** The work's id. */
    @JvmField val id: UUID,
    /** The work's input data. */
    @JvmField val inputData: Data,
    /** The executor the worker runs its background part on. */
    @JvmField val backgroundExecutor: Executor
)
