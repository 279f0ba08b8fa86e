/*
 * Tests three RunnableDispatcher targets: a holder of one pending Runnable, an app-wide lifecycle
 * owner that sends pause and stop, and an emoji font loader whose font fetch fails. Each target is
 * run again, or with changed inputs, to check that repeated runs do no further work and that state
 * flags change only when their conditions hold.
 */
package app.core

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RunnableDispatcherTest {
    @Test
    fun pendingRunnableRunsOnceAndStaysSetWhenItThrows() {
        var runs = 0
        val holder = PendingRunnableHolder()
        holder.pendingRunnable = Runnable { runs++ }
        // The second run finds the holder already cleared and does nothing, so runs stays at 1.
        RunnableDispatcher(holder, 7).run()
        RunnableDispatcher(holder, 7).run()
        assertEquals(1, runs)
        assertNull(holder.pendingRunnable)
        val failing = Runnable { throw IllegalStateException() }
        holder.pendingRunnable = failing
        runCatching { RunnableDispatcher(holder, 7).run() }
        // A runnable that throws is not cleared, so the holder still holds failing afterwards.
        assertEquals(failing, holder.pendingRunnable)
    }

    @Test
    fun appLifecyclePausesAndStopsOnlyWhenNothingIsResumedOrStarted() {
        val owner = AppLifecycleOwner()
        val events = ArrayList<LifecycleEvent>()
        owner.registry.addObserver { _, e -> events.add(e) }
        // Both flags start false so that either event can be sent. Counters of 1 keep both pause
        // and stop from being sent.
        owner.pauseSent = false
        owner.stopSent = false
        owner.resumedCounter = 1
        owner.startedCounter = 1
        RunnableDispatcher(owner, 17).run()
        assertEquals(emptyList<LifecycleEvent>(), events)
        owner.resumedCounter = 0
        RunnableDispatcher(owner, 17).run()
        assertEquals(listOf(LifecycleEvent.ON_PAUSE), events)
        // startedCounter is still 1, so only the pause is sent and stopSent stays false.
        assertTrue(owner.pauseSent && !owner.stopSent)
        owner.startedCounter = 0
        RunnableDispatcher(owner, 17).run()
        assertEquals(LifecycleEvent.ON_STOP, events.last())
        assertTrue(owner.stopSent)
    }

    @Test
    fun missingEmojiFontFailsTheCallbackOnceAndCleansUp() {
        val failures = ArrayList<Throwable?>()
        val callback = object : EmojiFontLoader.LoaderCallback() {
            override fun onLoaded(metadata: EmojiMetadata) = throw AssertionError()
            override fun onFailed(throwable: Throwable?) { failures.add(throwable) }
        }
        // Nothing in the test serves this content authority, so the font fetch fails. The expected
        // message quotes the status that fetchFonts returned.
        val loader = EmojiFontLoader(RuntimeEnvironment.getApplication(), Uri.parse("content://app.core.none/emoji.ttf"), callback)
        RunnableDispatcher(loader, 13).run()
        // The second run finds the callback already cleared, so onFailed is called only once.
        RunnableDispatcher(loader, 13).run()
        assertEquals("fetchFonts result is not OK. (1)", failures.single()?.message)
        assertNull(loader.loaderCallback)
    }
}
