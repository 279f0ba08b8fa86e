/*
 * A Service base class that turns its framework callbacks into lifecycle events sent through a
 * LifecycleDispatcher, whose registry is exposed as the lifecycle. Create maps to ON_CREATE, start
 * and bind both map to ON_START, and destroy sends ON_STOP and then ON_DESTROY.
 */
package app.core

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class LifecycleService : Service(), LifecycleOwner {
    val dispatcher = LifecycleDispatcher(this)

    final override val lifecycle: LifecycleTracker
        get() = dispatcher.registry

    override fun onCreate() {
        dispatcher.dispatch(LifecycleEvent.ON_CREATE)
        super.onCreate()
    }

    @Suppress("DEPRECATION")
    final override fun onStart(
        intent: Intent?,
        startId: Int
    ) {
        dispatcher.dispatch(LifecycleEvent.ON_START)
        super.onStart(intent, startId)
    }

    final override fun onBind(intent: Intent): IBinder? {
        dispatcher.dispatch(LifecycleEvent.ON_START)
        // Binding returns no interface, so clients cannot bind even though start was signalled.
        return null
    }

    override fun onDestroy() {
        dispatcher.dispatch(LifecycleEvent.ON_STOP)
        dispatcher.dispatch(LifecycleEvent.ON_DESTROY)
        super.onDestroy()
    }
}
