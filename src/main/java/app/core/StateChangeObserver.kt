package app.core

class StateChangeObserver : LifecycleStateObserver {
    override fun onStateChanged(source: LifecycleHost, event: LifecycleEvent) {
        // Every state change throws, whatever the source or event.
        throw NullPointerException()
    }
}
