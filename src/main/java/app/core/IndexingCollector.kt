package app.core

import kotlin.collections.IndexedValue

class IndexingCollector(
    downstreamCollector: ChannelQueue,
    val index: Int
) : ValueCollector {

    val downstreamCollector: DownstreamCollector = downstreamCollector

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
