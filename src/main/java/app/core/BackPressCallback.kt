/*
 * Back handling built around BackPressCallback, whose enabled setter tells the dispatcher to
 * recount. RemoveCallbackHandle detaches a callback and cancels a gesture it owns.
 * LifecycleCancellable attaches the callback on every start and detaches it on stop and destroy.
 * The listeners forward platform gesture events to the dispatcher. The Api objects create and
 * register OnBackInvoked callbacks for API 33, and the animated variant for API 34.
 */
package app.core

import android.window.BackEvent
import android.window.OnBackAnimationCallback
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import kotlinx.coroutines.DisposableHandle

/** A back-press handler for [BackPressedDispatcher]; only enabled callbacks receive presses. */
abstract class BackPressCallback(enabled: Boolean) {
    var isEnabled: Boolean = enabled
        set(value) {
            // The field is written before the notification so the dispatcher's recount sees the
            // new value; with no dispatcher attached the callback is null and nothing is told.
            field = value
            enabledChangedCallback?.invoke()
        }

    /** Handles that detach this callback from its dispatcher. */
    val cancellables = ArrayList<DisposableHandle>()

    /** Set by the dispatcher so it hears when [isEnabled] changes. */
    var enabledChangedCallback: (() -> Unit)? = null

    abstract fun handleBackPressed()

    /**
     * Empty by default; RemoveCallbackHandle calls it when the callback is detached in the middle
     * of a gesture.
     */
    open fun handleBackCancelled() {}
}

/** Tells the dispatcher ([receiver]) to recount its enabled callbacks. */
class UpdateStateAction(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as BackPressedDispatcher).updateEnabledState()
    }
}

/** Detaches [callback] from [dispatcher]; a gesture it was handling is cancelled. */
class RemoveCallbackHandle(
    private val dispatcher: BackPressedDispatcher,
    private val callback: BackPressCallback
) : DisposableHandle {
    override fun dispose() {
        // Removing first means the final updateEnabledState no longer counts this callback.
        // Clearing enabledChangedCallback stops later isEnabled changes from reaching the
        // dispatcher.
        dispatcher.callbacks.remove(callback)
        if (dispatcher.inProgressCallback == callback) {
            callback.handleBackCancelled()
            dispatcher.inProgressCallback = null
        }
        callback.cancellables.remove(this)
        callback.enabledChangedCallback = null
        dispatcher.updateEnabledState()
    }
}

/** Keeps [callback] in [dispatcher] while [lifecycle] is started, and drops it on destroy. */
class LifecycleCancellable(
    private val dispatcher: BackPressedDispatcher,
    private val lifecycle: LifecycleTracker,
    private val callback: BackPressCallback
) : LifecycleStateObserver, DisposableHandle {
    /**
     * The registration for the current started period; null while stopped.
     */
    private var current: DisposableHandle? = null

    init {
        lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: LifecycleEvent) {
        when (event) {
            // Every ON_START registers again and every ON_STOP disposes, so the callback only
            // takes presses between start and stop.
            LifecycleEvent.ON_START -> current = dispatcher.addCancellableCallback(callback)
            LifecycleEvent.ON_STOP -> {
                current?.dispose()
                current = null
            }
            LifecycleEvent.ON_DESTROY -> dispose()
            else -> {}
        }
    }

    override fun dispose() {
        // The observer is removed first so that no later ON_START can register the callback again.
        lifecycle.removeObserver(this)
        callback.cancellables.remove(this)
        current?.dispose()
        current = null
    }
}

/** Back-gesture events from the platform: kind 0 starts a gesture, any other kind is progress. */
class BackEventListener(private val dispatcher: BackPressedDispatcher, private val kind: Int) : (BackEvent) -> Unit {
    override fun invoke(event: BackEvent) {
        // Only a start (kind 0) chooses a callback; progress events change nothing.
        if (kind == 0) {
            // The callback that will get this gesture's press or cancel.
            dispatcher.inProgressCallback = dispatcher.callbacks.lastOrNull { it.isEnabled }
        }
    }
}

/** Back invocations from the platform: kind 1 cancels the gesture, any other kind is a press. */
class BackInvokedListener(private val dispatcher: BackPressedDispatcher, private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind == 1) dispatcher.dispatchToCallback() else dispatcher.onBackPressed()
    }
}

/**
 * Callers check for API 33 first, since these members use classes only present from that level.
 */
object BackInvokedApi33 {
    @JvmStatic
    fun createCallback(onBackInvoked: () -> Unit): OnBackInvokedCallback =
        OnBackInvokedCallback { onBackInvoked() }

    @JvmStatic
    fun register(dispatcher: OnBackInvokedDispatcher, priority: Int, callback: OnBackInvokedCallback) {
        // Callbacks with higher priority receive the back invocation before lower ones.
        dispatcher.registerOnBackInvokedCallback(priority, callback)
    }

    @JvmStatic
    fun unregister(dispatcher: OnBackInvokedDispatcher, callback: OnBackInvokedCallback) {
        dispatcher.unregisterOnBackInvokedCallback(callback)
    }
}

/**
 * The returned OnBackAnimationCallback is also an OnBackInvokedCallback, so it registers through
 * BackInvokedApi33.register; its started, progressed and cancelled calls come only from API 34.
 */
object BackInvokedApi34 {
    @JvmStatic
    fun createCallback(
        started: (BackEvent) -> Unit,
        progressed: (BackEvent) -> Unit,
        invoked: () -> Unit,
        cancelled: () -> Unit
    ): OnBackInvokedCallback = object : OnBackAnimationCallback {
        override fun onBackStarted(backEvent: BackEvent) = started(backEvent)
        override fun onBackProgressed(backEvent: BackEvent) = progressed(backEvent)
        override fun onBackInvoked() = invoked()
        override fun onBackCancelled() = cancelled()
    }
}
