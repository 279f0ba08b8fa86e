/*
 * Keeps each owner's lifecycle state and sends its events to observers. Owners, or a
 * LifecycleDispatcher for services, call handleEvent, which updates the state before notifying.
 * Observers added late are replayed the upward events up to the current state. The observer list
 * has no locking.
 */
package app.core

import java.util.concurrent.atomic.AtomicReference

/** Something with a lifecycle: activities (ActivityBase) and services (LifecycleService). */
interface LifecycleOwner {
    val lifecycle: LifecycleTracker
}

/** Told of every lifecycle event of the owner it observes. */
fun interface LifecycleStateObserver {
    fun onStateChanged(source: LifecycleOwner, event: LifecycleEvent)
}

enum class LifecycleEvent {
    ON_CREATE,
    ON_START,
    ON_RESUME,
    ON_PAUSE,
    ON_STOP,
    ON_DESTROY
}

/**
 * The lifecycle of one owner: its current state, its observers, and a slot for the coroutine scope
 * tied to it (MainActivity keeps its LifecycleScope there).
 */
class LifecycleTracker(private val owner: LifecycleOwner) {
    var state: LifecycleState = LifecycleState.INITIALIZED
        private set
    val observers = ArrayList<LifecycleStateObserver>()
    val scopeRef = AtomicReference<Any?>()

    /** Moves to the event's state and tells every observer, in the order they were added. */
    fun handleEvent(event: LifecycleEvent) {
        // ON_STOP steps back to CREATED and ON_PAUSE back to STARTED, on the downward path.
        state = when (event) {
            LifecycleEvent.ON_CREATE, LifecycleEvent.ON_STOP -> LifecycleState.CREATED
            LifecycleEvent.ON_START, LifecycleEvent.ON_PAUSE -> LifecycleState.STARTED
            LifecycleEvent.ON_RESUME -> LifecycleState.RESUMED
            LifecycleEvent.ON_DESTROY -> LifecycleState.DESTROYED
        }
        // A copy, as observers may remove themselves while being told.
        for (observer in observers.toList()) {
            observer.onStateChanged(owner, event)
        }
    }

    /** A late observer is first brought up to the current state, one event at a time. */
    fun addObserver(observer: LifecycleStateObserver) {
        // Added before the replay, so an observer that removes itself during the replay finds
        // itself in the list.
        observers.add(observer)
        val upEvents = listOf(LifecycleEvent.ON_CREATE, LifecycleEvent.ON_START, LifecycleEvent.ON_RESUME)
        // The replay count is the state's ordinal distance above INITIALIZED, capped at three by
        // take. A state two steps above INITIALIZED replays ON_CREATE and ON_START, and a state
        // ordered below INITIALIZED replays nothing.
        for (event in upEvents.take(maxOf(0, state.ordinal - LifecycleState.INITIALIZED.ordinal))) {
            observer.onStateChanged(owner, event)
        }
    }

    fun removeObserver(observer: LifecycleStateObserver) {
        // Removes only the first occurrence, so an observer added twice stays registered once.
        observers.remove(observer)
    }
}

/** Sends a service's lifecycle events to its [registry], as they happen. */
class LifecycleDispatcher(owner: LifecycleOwner) {
    val registry = LifecycleTracker(owner)

    fun dispatch(event: LifecycleEvent) {
        registry.handleEvent(event)
    }
}
