/*
 * Folds over the emitting coroutine's context, counting the elements that match the collector's
 * collectContext, and throws when an emission comes from a Job outside the collecting coroutine.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.core

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.internal.ScopeCoroutine

class ConcurrentEmissionCheck(val collector: CheckedFlowCollector) :
    (Int, CoroutineContext.Element) -> Int {
    override fun invoke(count: Int, element: CoroutineContext.Element): Int {
        val key = element.key
        val expectedElement = collector.collectContext.get(key)
        // Jobs are compared by ancestry rather than identity and add to the count only when the
        // collect side has a Job; if it has none, the walk must reach a null parent or the check
        // throws.
        if (key === Job) {
            val expectedParent = expectedElement as Job?
            var ancestor: Job? = element as Job
            // Walks up through ScopeCoroutine parents (coroutineScope, withContext), whose emissions
            // count as their parent's, until the collect-side Job is found; any other Job type ends
            // the walk.
            while (true) {
                if (ancestor == null) break
                if (ancestor === expectedParent) break
                if (ancestor !is ScopeCoroutine<*>) break
                ancestor = ancestor.parent
            }
            if (ancestor !== expectedParent) {
                throw IllegalStateException(
                    ("Flow invariant is violated:\n" +
                     "\t\tEmission from another coroutine is detected.\n" +
                     "\t\tChild of " + ancestor + ", expected child of " + expectedParent + ".\n" +
                     "\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n" +
                     "\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'")
                )
            }
            return if (expectedParent != null) count + 1 else count
        }
        // Any other element that differs from the collect side yields Int.MIN_VALUE, and later +1
        // steps keep the total far below any real element count.
        if (element !== expectedElement) {
            return Int.MIN_VALUE
        }
        return count + 1
    }
}
