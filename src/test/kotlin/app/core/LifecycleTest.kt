/*
 * Tests lifecycle plumbing under Robolectric. It covers a back-press dispatcher that offers each
 * press to the newest enabled callback and otherwise falls back to the activity's own back action.
 * It also covers a service that turns Android service callbacks into lifecycle events, and
 * deferred actions that resolve a DataStore file or unregister listeners. The deferred actions run
 * through RunnableDispatcher, so that dispatch path is covered along with them.
 */
package app.core

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LifecycleTest {

    /**
     * Appends its name to a shared log on each press, so the log order shows which callback
     * handled which press. enabled goes to the base constructor so that a callback can start
     * disabled.
     */
    private class Recorder(val name: String, val log: MutableList<String>, enabled: Boolean = true) : BackPressCallback(enabled) {
        override fun handleBackPressed() {
            log += name
        }
    }

    @Test
    fun backPressedDispatcherCallsLastEnabledCallbackThenFallback() {
        val activity = Robolectric.buildActivity(ActivityBase::class.java).setup().get()
        // Built off the main looper's queue as ActivityLazyInit builds it: back invoker observed.
        val dispatcher = ActivityLazyInit(activity, 3).invoke() as BackPressedDispatcher
        val log = ArrayList<String>()
        val first = Recorder("first", log)
        val second = Recorder("second", log)
        dispatcher.addCallback(activity, first)
        dispatcher.addCallback(activity, second)
        dispatcher.addCallback(activity, Recorder("disabled", log, enabled = false))
        // registered follows whether any enabled callback exists. It turns false further down once
        // the last enabled one is switched off.
        assertTrue(dispatcher.registered)

        // The newest enabled callback wins. "disabled" is skipped, so second takes this press, and
        // first takes the next one after second is turned off.
        dispatcher.onBackPressed()
        second.isEnabled = false
        dispatcher.onBackPressed()
        assertEquals(listOf("second", "first"), log)
        // While a callback handles the press, the activity's default back action does not run.
        assertFalse(activity.isFinishing)

        first.isEnabled = false
        assertFalse(dispatcher.registered)
        dispatcher.onBackPressed()
        // The fallback is the activity's own back behaviour.
        assertEquals(2, log.size)
        assertTrue(activity.isFinishing)
    }

    class RecordingService : LifecycleService() {
        val events = ArrayList<String>()

        override fun onCreate() {
            // The observer is added before super.onCreate so it also sees ON_CREATE. Each entry
            // pairs an event with the state already reached; for example, ON_STOP leaves the state
            // at CREATED.
            lifecycle.addObserver { _, event -> events += "${event.name}:${lifecycle.state}" }
            super.onCreate()
        }
    }

    @Test
    fun lifecycleServiceDispatchesEventsInOrder() {
        // startCommand produces ON_START, and destroy produces both ON_STOP and ON_DESTROY, in
        // that order.
        val service = Robolectric.buildService(RecordingService::class.java).create().startCommand(0, 1).destroy().get()
        assertEquals(
            listOf("ON_CREATE:CREATED", "ON_START:STARTED", "ON_STOP:CREATED", "ON_DESTROY:DESTROYED"),
            service.events
        )
    }

    @Test
    fun deferredActionFindsDataStoreAndRemovesListeners() {
        val context = RuntimeEnvironment.getApplication()
        // The expected path is filesDir/datastore/<name>.preferences_pb, so "settings" maps to
        // settings.preferences_pb.
        assertEquals(
            File(context.filesDir, "datastore/settings.preferences_pb"),
            DeferredAction(1, context, DataStoreConfig("settings")).invoke()
        )

        var emptied = 0
        val owner = object : RegistryOwner {
            override val registry = object : ListenerRegistry() {
                // Counts how often the registry reports that it has become empty.
                override fun onListenersEmpty() {
                    emptied++
                }
            }
        }
        val a = object : RegistryListener {}
        val b = object : RegistryListener {}
        owner.registry.listeners += listOf(a, b)
        // Run as RunnableDispatcher case 8 runs it.
        RunnableDispatcher(DeferredAction(0, owner, a), 8).run()
        // Removing a still leaves b, so no emptiness has been reported yet.
        assertEquals(0, emptied)
        RunnableDispatcher(DeferredAction(0, owner, b), 8).run()
        // Removing b a second time finds nothing to remove and does not report emptiness again, so
        // emptied stays at 1.
        RunnableDispatcher(DeferredAction(0, owner, b), 8).run()
        assertEquals(1, emptied)
        assertTrue(owner.registry.listeners.isEmpty())
    }
}
