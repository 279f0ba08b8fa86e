/*
 * Carrier types and helpers for view and dialog work. Most classes only hold fields for callers.
 * PendingActionQueue and ObservableValue carry logic: the queue copies and clears its list under a
 * lock and runs the actions outside it, and the observable value keeps a posted value apart from
 * the published one.
 */
package app.core

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import kotlinx.coroutines.CompletableJob

/** The end of [view]'s transition out of [container]; [effect] completes once it ended. */
class ViewTransitionEnd(
    @JvmField val container: ViewGroup,
    @JvmField val view: View,
    @JvmField val effect: CompletableJob
)

object ViewVisibility {
    /** Gives every view in [views] the [visibility]. */
    @JvmStatic
    fun setVisibility(visibility: Int, views: ArrayList<Any?>) {
        // Each element must be a non-null View; the cast throws otherwise.
        for (view in views) {
            (view as View).visibility = visibility
        }
    }
}

/** A dialog's host, which tells its dismiss listener when the dialog is dismissed. */
class DialogHost(@JvmField val mDialog: Dialog?, @JvmField val mOnDismissListener: DialogInterface.OnDismissListener)

/** A view whose drawable state is refreshed by a posted [pendingUpdate]. */
open class StatefulView(context: Context) : View(context) {
    @JvmField
    var pendingUpdate: Runnable? = null

    /**
     * Overridden only to widen visibility to public; the superclass does the work.
     */
    public override fun drawableStateChanged() {
        super.drawableStateChanged()
    }
}

/** Something shown on screen that redraws itself from its current data. */
fun interface UiController {
    fun update()
}

/** Reloads [view]'s page. */
class RefreshTask(@JvmField val view: WebView)

/** Hands a deferred item to [delegate]. */
class DeferredTask(@JvmField val delegate: Delegate) {
    fun interface Delegate {
        fun process()
    }
}

/** Asks [dispatcher] to dispatch the work that is due. */
class WorkScheduler(@JvmField val dispatcher: Dispatcher) {
    fun interface Dispatcher {
        fun dispatch()
    }
}

/** Actions queued to run together on the main thread. */
class PendingActionQueue {
    @JvmField
    val pendingActions = ArrayList<Runnable>()

    /** Runs every queued action, including those queued meanwhile; true if any ran. */
    fun execPendingActions(allowStateLoss: Boolean): Boolean {
        var ran = false
        while (true) {
            // The copy and the clear happen in one locked step. Actions queued by other threads
            // while a batch runs wait for the next pass instead of changing the list being
            // iterated.
            val actions = synchronized(pendingActions) {
                // This return leaves the whole function from inside the lock. ran is false only
                // when the list was empty on the first check.
                if (pendingActions.isEmpty()) return ran
                ArrayList(pendingActions).also { pendingActions.clear() }
            }
            // Actions run outside the lock, so an action may queue more actions. An exception from
            // an action escapes and leaves the rest of that batch unrun.
            for (action in actions) action.run()
            ran = true
        }
    }
}

/** Holds a runnable posted for later, which clears it after running it (RunnableDispatcher 7). */
class PendingRunnableHolder {
    @JvmField
    var pendingRunnable: Runnable? = null
}

/**
 * A value set from any thread: [pendingData] holds a value posted for the main thread (NOT_SET when
 * none) until [updateValue] makes it the [value].
 */
open class ObservableValue {
    @JvmField
    val dataLock = Any()

    @JvmField
    var pendingData: Any? = NOT_SET

    /**
     * Volatile, so a value set on one thread is seen by readers on other threads. It stays NOT_SET
     * until the first updateValue.
     */
    @Volatile
    var value: Any? = NOT_SET
        private set

    fun updateValue(newValue: Any?) {
        value = newValue
    }

    companion object {
        /**
         * A sentinel compared by identity, so null can be a real value distinct from "not set".
         */
        @JvmField
        val NOT_SET = Any()
    }
}
