package app.core

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DistinctUntilChangedFlow<T, K>(
    val upstream: Flow<T>,
    val keySelector: (T) -> K,
    val areEquivalent: (K, K) -> Boolean
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        // Holds the key of the last emitted value; starts out as the "no value yet" marker.
        val previousKey = Ref.ObjectRef<Any?>()
        // A fresh holder per collect call, so every collector starts with no previous key.
        previousKey.element = ScopedValue.NO_VALUE
        val guard = DistinctCollector(this, previousKey, collector)
        upstream.collect(guard)
    }
}
