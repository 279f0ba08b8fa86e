/*
 * Suppresses consecutive emissions whose keys the flow treats as equivalent. The last key lives in
 * a shared reference that starts at ScopedValue.NO_VALUE, so the first value always passes.
 */
package app.core

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Markers for values not set yet. */
object ScopedValue {
    @JvmField
    val NO_VALUE = Marker("NO_VALUE", 0, false)
}

/** Passes a value on unless its key is equivalent to the last passed value's key ([previousKey]). */
class DistinctCollector<T, K>(
    private val flow: DistinctUntilChangedFlow<T, K>,
    private val previousKey: Ref.ObjectRef<Any?>,
    private val downstream: FlowCollector<T>
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        val key = flow.keySelector(value)
        val previous = previousKey.element
        // The identity check against NO_VALUE comes first, so areEquivalent is never called before
        // a key has been stored.
        if (previous === ScopedValue.NO_VALUE || !flow.areEquivalent(previous as K, key)) {
            previousKey.element = key
            downstream.emit(value)
        }
    }
}
