/*
 * Supports the thread-context folds. CountElements sizes the work, UpdateElement fills a
 * ThreadState in context order, and RestoreElement finds a lone element again. Marker gives a
 * distinct sentinel whose toString shows its symbol.
 */
package app.core

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/** A unique marker value, named by [symbol]; [id] and [flag] are kept as the callers give them. */
class Marker(@JvmField val symbol: String, @JvmField val id: Int, @JvmField val flag: Boolean) {
    override fun toString() = "<$symbol>"
}

/** The elements updated by updateThreadContext and the values they replaced, in update order. */
class ThreadState(n: Int, @JvmField val context: CoroutineContext) {
    /**
     * Sized by the count that CountElements took from the same context, so UpdateElement's appends
     * fill both arrays exactly.
     */
    @JvmField val values = arrayOfNulls<Any?>(n)
    @JvmField val elements = arrayOfNulls<ThreadContextElement<Any?>>(n)
    private var count = 0

    fun append(element: ThreadContextElement<Any?>, value: Any?) {
        values[count] = value
        elements[count++] = element
    }
}

/** Folds a context into 0, the one thread element it has, or the count of its thread elements. */
object CountElements : (Any?, CoroutineContext.Element) -> Any? {
    override fun invoke(countOrElement: Any?, element: CoroutineContext.Element): Any? {
        if (element !is ThreadContextElement<*>) return countOrElement
        // An element as the accumulator means one was already seen, so it counts as 1. Elements A,
        // B and C fold 0 to A, then to 2, then to 3.
        val inCount = countOrElement as? Int ?: 1
        return if (inCount == 0) element else inCount + 1
    }
}

/** Folds a context into its first thread element. */
object RestoreElement : (Any?, CoroutineContext.Element) -> Any? {
    /**
     * Once an element is found it is kept, and later elements never replace it.
     */
    override fun invoke(found: Any?, element: CoroutineContext.Element): Any? =
        found ?: element as? ThreadContextElement<*>
}

/** Folds a context into a [ThreadState], updating each thread element and keeping its old value. */
object UpdateElement : (Any?, CoroutineContext.Element) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(state: Any?, element: CoroutineContext.Element): Any? {
        state as ThreadState
        if (element is ThreadContextElement<*>) {
            element as ThreadContextElement<Any?>
            // The value updateThreadContext returns is the element's previous state, saved here
            // for the restore.
            state.append(element, element.updateThreadContext(state.context))
        }
        return state
    }
}
