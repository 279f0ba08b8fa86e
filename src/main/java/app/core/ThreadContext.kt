/*
 * Applies every ThreadContextElement in a coroutine context and later undoes them.
 * updateThreadContext returns the state that restoreThreadContext needs: NO_THREAD_ELEMENTS when
 * there are no elements, the element's own old value when there is one, and a ThreadState when
 * there are several.
 */
package app.core

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

@JvmField
val NO_THREAD_ELEMENTS: Marker = Marker("NO_THREAD_ELEMENTS", 16, false)

@JvmField
val COUNT_ELEMENTS: CountElements = CountElements

@JvmField
val RESTORE_ELEMENT: RestoreElement = RestoreElement

@JvmField
val UPDATE_ELEMENT: UpdateElement = UpdateElement

fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    // NO_THREAD_ELEMENTS means updateThreadContext changed nothing, so there is nothing to undo.
    if (oldState === NO_THREAD_ELEMENTS) {
        return
    }
    if (oldState is ThreadState) {
        // A ThreadState holds one saved value per element, in the order the elements were updated.
        val elements = oldState.elements
        // restore in reverse order of the update
        for (index in elements.indices.reversed()) {
            elements[index]!!.restoreThreadContext(context, oldState.values[index])
        }
    } else {
        // Otherwise exactly one element was updated, and oldState is its saved value.
        val element = context.fold<Any?>(null, RESTORE_ELEMENT) as ThreadContextElement<Any?>
        element.restoreThreadContext(context, oldState)
    }
}

fun CoroutineContext.countThreadElements(): Any {
    // For example, a context with no thread elements folds to 0, one with a single element folds
    // to that element, and one with three folds to 3.
    return fold<Any?>(0, COUNT_ELEMENTS)!!
}

fun CoroutineContext.updateThreadContext(oldState: Any?): Any? {
    // A state passed in from an earlier call skips recounting the context's elements.
    val countOrElement = oldState ?: countThreadElements()

    // A count of zero returns the marker that restoreThreadContext skips.
    return if (countOrElement === 0) {
        // The === check works because the JVM shares boxed small integers, so a folded 0 is the
        // same object as the literal.
        NO_THREAD_ELEMENTS
    } else if (countOrElement is Int) {
        // More than one element: each updated value is recorded in a ThreadState.
        fold<Any?>(ThreadState(countOrElement, this), UPDATE_ELEMENT)
    } else {
        (countOrElement as ThreadContextElement<Any?>).updateThreadContext(this)
    }
}
