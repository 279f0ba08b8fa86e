/*
 * Turns the Activity's callbacks into events on a LifecycleTracker so observers can follow the
 * activity. Once the activity is created, it also lets a BackPressedDispatcher take over the
 * platform back dispatcher.
 */
package app.core

import android.app.Activity
import android.os.Build
import android.os.Bundle
import java.util.concurrent.Executor

/** Base of the app's activities: an Activity whose [lifecycle] follows its callbacks. */
open class ActivityBase : Activity(), LifecycleOwner {
    override val lifecycle = LifecycleTracker(this)

    /** Runs reportFullyDrawn work on the main thread. */
    val reportFullyDrawnExecutor: Executor
        get() = mainExecutor

    /**
     * Upward events are sent after super and downward ones before it. Observers thus see
     * ON_CREATE, ON_START and ON_RESUME once the activity has done that step, and see ON_PAUSE,
     * ON_STOP and ON_DESTROY while it is still in the earlier state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.handleEvent(LifecycleEvent.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycle.handleEvent(LifecycleEvent.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycle.handleEvent(LifecycleEvent.ON_RESUME)
    }

    override fun onPause() {
        lifecycle.handleEvent(LifecycleEvent.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycle.handleEvent(LifecycleEvent.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycle.handleEvent(LifecycleEvent.ON_DESTROY)
        super.onDestroy()
    }

    /** Once created, the activity's OnBackInvokedDispatcher (API 33+) is handed to [dispatcher]. */
    fun addObserverForBackInvoker(dispatcher: BackPressedDispatcher) {
        lifecycle.addObserver { _, event ->
            if (event == LifecycleEvent.ON_CREATE && Build.VERSION.SDK_INT >= 33) {
                // onBackInvokedDispatcher exists only from API 33, hence the version check; the
                // platform dispatcher is then registered or not according to whether enabled
                // callbacks exist.
                dispatcher.dispatcher = onBackInvokedDispatcher
                dispatcher.updateDispatcherRegistration(dispatcher.hasEnabledCallbacks)
            }
        }
    }
}
