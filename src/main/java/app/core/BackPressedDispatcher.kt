/*
 * Routes back events to a stack of BackPressCallback objects: a callback already held in
 * inProgressCallback, or else the most recently added enabled one, receives each event, and
 * fallbackAction runs when there is none. On API 33 and above it builds one platform
 * OnBackInvokedCallback whose listeners are bound to this dispatcher. That callback is registered
 * with dispatcher when the enabled state turns on and unregistered when it turns off. Both add
 * methods recompute that state and set the callback's enabledChangedCallback to an
 * UpdateStateAction bound to this dispatcher.
 */
package app.core

import android.os.Build
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

class BackPressedDispatcher(val fallbackAction: Runnable?) {

    val callbacks = ArrayDeque<BackPressCallback>()
    /**
     * When non-null this takes precedence over the stack; each dispatch reads it and then clears
     * it, so the next event chooses again from callbacks.
     */
    var inProgressCallback: BackPressCallback? = null
    var hasEnabledCallbacks = false
    var dispatcher: OnBackInvokedDispatcher? = null
    var invokerCallback: OnBackInvokedCallback? = null
    var registered = false

    init {
        // API 34 gets separate gesture listeners and invoked listeners, and API 33 gets a single
        // invoked listener; below 33 invokerCallback stays null, so registration never happens.
        if (Build.VERSION.SDK_INT >= 33) {
            if (Build.VERSION.SDK_INT >= 34) {
                invokerCallback = BackInvokedApi34.createCallback(BackEventListener(this, 0), BackEventListener(this, 1), BackInvokedListener(this, 0), BackInvokedListener(this, 1))
            } else {
                invokerCallback = BackInvokedApi33.createCallback(BackInvokedListener(this, 2))
            }
        }
    }

    fun addCallback(owner: LifecycleOwner, onBackPressedCallback: BackPressCallback) {
        val lifecycle = owner.lifecycle
        val state = (lifecycle as LifecycleTracker).state
        if (state == LifecycleState.DESTROYED) {
            return
        } else {
            onBackPressedCallback.cancellables.add(LifecycleCancellable(this, lifecycle, onBackPressedCallback))
            updateEnabledState()
            onBackPressedCallback.enabledChangedCallback = UpdateStateAction(this)
            return
        }
    }

    fun addCancellableCallback(onBackPressedCallback: BackPressCallback): RemoveCallbackHandle {
        callbacks.add(onBackPressedCallback)
        val handle = RemoveCallbackHandle(this, onBackPressedCallback)
        onBackPressedCallback.cancellables.add(handle)
        updateEnabledState()
        onBackPressedCallback.enabledChangedCallback = UpdateStateAction(this)
        return handle
    }

    fun dispatchToCallback() {
        // The callback of a gesture in progress, else the last enabled one.
        val callback = inProgressCallback ?: callbacks.lastOrNull { it.isEnabled }
        inProgressCallback = null
        callback?.handleBackCancelled()
    }

    fun onBackPressed() {
        // lastOrNull scans from the tail, so with callbacks [A, B, C] where only A and C are
        // enabled, C is chosen; with none enabled the fallback runs.
        val callback = inProgressCallback ?: callbacks.lastOrNull { it.isEnabled }
        inProgressCallback = null
        if (callback != null) {
            callback.handleBackPressed()
            return
        }
        fallbackAction?.run()
    }

    fun updateDispatcherRegistration(enable: Boolean) {
        val localDispatcher = dispatcher
        val localInvokerCallback = invokerCallback
        if (localDispatcher != null && localInvokerCallback != null) {
            // The registered flag keeps register and unregister paired, so repeating the same
            // value does nothing, and nothing happens while dispatcher is unset.
            if (enable && !registered) {
                BackInvokedApi33.register(localDispatcher, 0, localInvokerCallback)
                registered = true
            } else if (!enable && registered) {
                BackInvokedApi33.unregister(localDispatcher, localInvokerCallback)
                registered = false
            }
        }
    }

    fun updateEnabledState() {
        val hadEnabledCallbacks = hasEnabledCallbacks
        val enabled = callbacks.any { it.isEnabled }
        hasEnabledCallbacks = enabled
        // Registration changes only on a transition: the first enabled callback flips false to
        // true and registers, while a second enabled one leaves the value true and makes no call.
        if (enabled != hadEnabledCallbacks && Build.VERSION.SDK_INT >= 33) {
            updateDispatcherRegistration(enabled)
        }
    }
}
