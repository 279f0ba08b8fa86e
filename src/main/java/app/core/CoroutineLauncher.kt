/*
 * Gathers coroutine launch and dispatcher helpers: a launcher that fills defaulted arguments from
 * a bit mask, the IO dispatcher, a lazily built UI dispatcher wrapper and a supervisor context
 * factory.
 */
package app.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** The lowered form of `scope.launch(context, start, block)`: mask bit 1 = context default, bit 2 = start default. */
object CoroutineLauncher {
    fun launch(
        scope: CoroutineScope,
        context: CoroutineContext?,
        start: Int,
        block: suspend (CoroutineScope) -> Unit,
        mask: Int
    ): Job {
        // A null context also falls back to EmptyCoroutineContext, so the scope's own context is
        // used unchanged.
        val ctx = if (mask and 1 != 0 || context == null) EmptyCoroutineContext else context
        // start is an ordinal into CoroutineStart.entries. Example: mask 2 ignores start and uses
        // DEFAULT, while mask 0 with start 1 gives LAZY.
        val how = if (mask and 2 != 0) CoroutineStart.DEFAULT else CoroutineStart.entries[start]
        return scope.launch(ctx, how) { block(this) }
    }
}

/** Dispatchers the app's actions run on. */
object AppDispatchers {
    val io: CoroutineDispatcher get() = Dispatchers.IO
}

/** The UI thread's dispatcher; [immediateDispatcher] runs at once when already on the UI thread. */
class UiDispatcher(val dispatcher: MainCoroutineDispatcher) {
    val immediateDispatcher: MainCoroutineDispatcher get() = dispatcher.immediate
}

object UiDispatcherHolder {
    /**
     * Built on first read; it is typed Any, so callers must cast it to UiDispatcher.
     */
    val dispatcher: Any by lazy { UiDispatcher(Dispatchers.Main) }
}

/** A supervisor job (children fail alone) joined with an optional coroutine name. */
fun CoroutineNameSupervisor(name: String?): CoroutineContext =
    SupervisorJob() + (if (name != null) CoroutineName(name) else EmptyCoroutineContext)
