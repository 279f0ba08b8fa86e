/*
 * Checks that DispatchRunnable delivers a StateTracker's current state to every listener in list
 * order, and that it rethrows a PolicyViolation. Each run reads the tracker afresh, so changing
 * currentState between runs changes what the listeners receive.
 */
package app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    @Test
    fun eachListenerGetsTheCurrentStateInOrder() {
        val seen = ArrayList<String>()
        val listeners = listOf(StateListener { seen.add("a:$it") }, StateListener { seen.add("b:$it") })
        val tracker = StateTracker("on")
        DispatchRunnable(5, listeners, tracker).run()
        tracker.currentState = "off"
        DispatchRunnable(5, listeners, tracker).run()
        assertEquals(listOf("a:on", "b:on", "a:off", "b:off"), seen)
    }

    @Test
    fun policyViolationIsRethrown() {
        val violation = PolicyViolation("fragment reused")
        // assertSame, not just a type check, shows the very instance given to the runnable comes
        // out, not a wrapper around it.
        val thrown = assertThrows(PolicyViolation::class.java) { DispatchRunnable(12, "MainFragment", violation).run() }
        assertSame(violation, thrown)
    }
}
