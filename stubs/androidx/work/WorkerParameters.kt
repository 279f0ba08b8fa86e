// Stand-in for androidx.work.WorkerParameters (WorkManager, served only from Google's Maven):
// the fields the app's work code reads, under their obfuscated names.
package androidx.work

import java.util.UUID
import java.util.concurrent.Executor

class WorkerParameters(
    /** The work's id. */
    @JvmField val a: UUID,
    /** The work's input data. */
    @JvmField val b: Data,
    /** The executor the worker runs its background part on. */
    @JvmField val c: Executor
)
