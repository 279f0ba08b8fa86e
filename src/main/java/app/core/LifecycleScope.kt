/*
 * Ties a coroutine scope to a LifecycleTracker. LifecycleScopeInit registers the scope as an
 * observer, or cancels it if the lifecycle has already ended. The scope then cancels its Job and
 * unregisters on the first event that finds the state DESTROYED.
 */
package app.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** A coroutine scope tied to a lifecycle: cancelled when the lifecycle reaches DESTROYED. */
class LifecycleScope(val lifecycle: LifecycleTracker, override val coroutineContext: CoroutineContext) :
    CoroutineScope, LifecycleStateObserver {
    override fun onStateChanged(source: LifecycleOwner, event: LifecycleEvent) {
        // handleEvent sets the state before notifying, so the ON_DESTROY call already sees
        // DESTROYED.
        if (lifecycle.state == LifecycleState.DESTROYED) {
            lifecycle.removeObserver(this)
            coroutineContext[Job]?.cancel()
        }
    }
}

/** Registers [scope] on its lifecycle, or cancels it at once if the lifecycle is already destroyed. */
class LifecycleScopeInit(val scope: LifecycleScope, unused: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        if (scope.lifecycle.state != LifecycleState.DESTROYED) {
            scope.lifecycle.addObserver(scope)
        } else {
            scope.cancel()
        }
    }
}
