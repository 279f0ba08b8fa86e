/*
 * Holds the counters and flags that track the whole app's lifecycle, and exposes its tracker as a
 * LifecycleOwner.
 */
package app.core

/**
 * The lifecycle of the whole app: [startedCounter] and [resumedCounter] count the activities started
 * and resumed; a delayed check (RunnableDispatcher kind 17) moves [registry] to paused and stopped
 * once none are left. [pauseSent]/[stopSent] say whether those events were last sent.
 */
class AppLifecycleOwner : LifecycleOwner {
    @JvmField
    var startedCounter = 0

    @JvmField
    var resumedCounter = 0

    /**
     * Both flags start true because, before any activity has started, the app already counts as
     * paused and stopped.
     */
    @JvmField
    var pauseSent = true

    @JvmField
    var stopSent = true

    @JvmField
    val registry = LifecycleTracker(this)

    override val lifecycle: LifecycleTracker
        get() = registry
}
