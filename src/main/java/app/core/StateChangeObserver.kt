/*
 * Every lifecycle event passed to onStateChanged throws NullPointerException.
 */
package app.core

class StateChangeObserver : LifecycleStateObserver {
    override fun onStateChanged(source: LifecycleOwner, event: LifecycleEvent) {
        throw NullPointerException()
    }
}
