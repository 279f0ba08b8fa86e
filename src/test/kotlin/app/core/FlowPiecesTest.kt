/*
 * Exercises coroutine and flow building blocks directly: a distinct-until-changed flow, a
 * ChannelFlowOperator subclass run under three context relations, a collector guard that checks
 * which coroutine emits, thread-context element update and restore, and a SuspendLock. Each test
 * drives its piece by hand inside runBlocking instead of going through public flow operators. This
 * lets the assertions reach internal results such as recorded context names, returned restore
 * state and returned waiters.
 */
package app.core

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class FlowPiecesTest {

    @Test
    fun distinctUntilChangedDropsRepeats() = runBlocking {
        // The lambdas give the key and the equality test. Only consecutive equal keys are dropped,
        // so 1,1,2,2,2,1 becomes 1,2,1 and the last 1 survives after the 2.
        val flow = DistinctUntilChangedFlow<Int, Int>(flowOf(1, 1, 2, 2, 2, 1), { it }, { a, b -> a == b })
        assertEquals(listOf(1, 2, 1), flow.toList())
    }

    /** Records where the upstream ran; capacity -3 lets the collector skip the channel. */
    private class Recording(upstream: Flow<Any?>, context: CoroutineContext) :
        ChannelFlowOperator(upstream, context, -3, 0) {
        /**
         * One context name per collection, so a test can tell in which coroutine doCollect ran.
         */
        val seen = ArrayList<String?>()
        override suspend fun doCollect(collector: FlowCollector<Any?>) {
            // coroutineContext here is the one doCollect runs in, which differs from the
            // collector's whenever the operator changes context.
            seen += coroutineContext[CoroutineName]?.name
            upstream.collect(collector)
        }
    }

    @Test
    fun channelFlowOperatorCollectsInAndAcrossContexts() = runBlocking(CoroutineName("caller")) {
        // Kept so later assertions can tell whether emissions stayed on the runBlocking thread.
        val caller = Thread.currentThread()
        // Same context: runs in the caller's coroutine.
        val same = Recording(flowOf(1, 2), EmptyCoroutineContext)
        assertEquals(listOf<Any?>(1, 2), same.toList())
        // A single entry named "caller" shows doCollect ran once, in the caller's own coroutine.
        assertEquals(listOf<String?>("caller"), same.seen)
        // Same dispatcher, other name: runs undispatched in the new context, values reach the caller.
        val renamed = Recording(flowOf(3), CoroutineName("inner"))
        val threads = ArrayList<Thread>()
        // The collector still sees the caller's CoroutineName although the upstream ran under
        // "inner", so values are handed back into the caller's context.
        renamed.collect { threads += Thread.currentThread(); assertEquals("caller", currentCoroutineContext()[CoroutineName]?.name) }
        assertEquals(listOf<String?>("inner"), renamed.seen)
        assertEquals(listOf(caller), threads)
        // Other dispatcher: produced on it through a channel.
        val producedOn = ArrayList<Thread>()
        val across = Recording(flow { producedOn += Thread.currentThread(); emit(4); emit(5) }, Dispatchers.Default)
        assertEquals(listOf<Any?>(4, 5), across.toList())
        // single() also checks that the upstream block ran exactly once.
        assertTrue(producedOn.single() !== caller)
    }

    @Test
    fun concurrentEmissionCheckPassesScopesButRejectsEmissionFromAnotherCoroutine() = runBlocking {
        val received = ArrayList<Any?>()
        // The guard keeps the collecting coroutine's context, and each emit is compared against
        // it.
        val checked = CheckedFlowCollector(FlowCollector { received += it }, coroutineContext)
        checked.emit(1)
        // coroutineScope's Job is a scope coroutine of the collecting one: the emission passes.
        coroutineScope { checked.emit(2) }
        // withContext's Job walks up the same way; its changed context is refused, as flows refuse it.
        val scoped = runCatching { withContext(CoroutineName("x")) { checked.emit(3) } }.exceptionOrNull()
        assertTrue(scoped!!.message!!.contains("but emission happened in"))
        var failure: Throwable? = null
        // A launched child is another coroutine, not a scope of this one, so its emit fails.
        // Catching inside the child keeps the failure from cancelling runBlocking.
        launch { failure = runCatching { checked.emit(4) }.exceptionOrNull() }.join()
        // Neither 3 nor 4 appears: refused emissions never reach the downstream collector.
        assertEquals(listOf<Any?>(1, 2), received)
        assertTrue(failure is IllegalStateException)
        assertTrue(failure!!.message!!.contains("Emission from another coroutine"))
    }

    @Test
    fun threadContextUpdatesAndRestoresElements() {
        // The starting values a0 and b0 are what restoring must bring back.
        val first = ThreadLocal<String>().apply { set("a0") }
        val second = ThreadLocal<String>().apply { set("b0") }
        // No thread elements: nothing to update.
        assertSame(NO_THREAD_ELEMENTS, CoroutineName("x").updateThreadContext(null))
        // One element.
        val one: CoroutineContext = first.asContextElement("a1")
        // The returned state is what restoreThreadContext needs to put the previous values back,
        // so it is passed on unchanged.
        val oneState = one.updateThreadContext(null)
        assertEquals("a1", first.get())
        restoreThreadContext(one, oneState)
        assertEquals("a0", first.get())
        // Two elements: both updated, then both restored.
        val two = first.asContextElement("a2") + CoroutineName("n") + second.asContextElement("b2")
        val twoState = two.updateThreadContext(null)
        assertEquals("a2" to "b2", first.get() to second.get())
        restoreThreadContext(two, twoState)
        assertEquals("a0" to "b0", first.get() to second.get())
    }

    @Test
    fun suspendLockLocksAndUnlocks() = runBlocking {
        val lock = SuspendLock()
        // A second tryLock by the same owner fails, so the lock is not reentrant.
        assertTrue(lock.tryLock(this))
        assertFalse(lock.tryLock(this))
        // With no waiters, unlock returns the EMPTY marker instead of a list of waiters.
        assertSame(LockState.EMPTY, lock.unlock(this))
        assertTrue(lock.tryLock(this))
        lock.unlock(this)
        // A free lock lets a suspending caller through at once.
        lock.lockSuspending()
        // A taken lock parks the caller until its Job is cancelled.
        lock.tryLock(this)
        // UNDISPATCHED runs the body up to its first suspension at once, so the waiter is already
        // parked on the taken lock when isActive is checked.
        val waiter = launch(start = CoroutineStart.UNDISPATCHED) { lock.lockSuspending() }
        assertTrue(waiter.isActive)
        // Cancelling must end the parked lockSuspending call. isCancelled confirms that the Job
        // finished through cancellation.
        waiter.cancelAndJoin()
        assertTrue(waiter.isCancelled)
        // Unlock hands back a parked waiter, and resuming it lets that coroutine through.
        lock.unlock(this)
        lock.tryLock(this)
        val parked = launch(start = CoroutineStart.UNDISPATCHED) { lock.lockSuspending() }
        // Unlock returns a list holding the parked waiter's continuation, and the caller has to
        // resume it. Once resumed, the waiter's lockSuspending returns and its Job completes
        // normally.
        lock.unlock(this).single()!!.resume(Unit)
        parked.join()
        assertTrue(parked.isCompleted && !parked.isCancelled)
    }
}
