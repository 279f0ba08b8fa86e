package app.core

import kotlin.collections.IndexedValue
import kotlinx.coroutines.flow.FlowCollector

class IndexingCollector(
    downstreamCollector: BufferedChannel<Any?>,
    val index: Int
) : FlowCollector<Any?> {

    val downstreamCollector: FlowCollector<Any?> = downstreamCollector

    /**
     * Tags each value with this collector's index; for example, index 2 and "x" emit
     * IndexedValue(2, "x").
     */
    override suspend fun emit(value: Any?) {
        // Emitimos el valor envuelto en IndexedValue hacia el colector real.
        downstreamCollector.emit(IndexedValue(index, value))
        TaskAwaiter.await()
    }
}
