package app.core

import java.util.ConcurrentModificationException

/**
 * Array-backed map that adds the key, value and entry views and the bulk
 * key operations on top of [SimpleIndexedHashMap].
 */
class IndexedHashMap<K, V> : SimpleIndexedHashMap<K, V>, MutableMap<K, V> {

    constructor() : super()

    constructor(initialCapacity: Int) : super(initialCapacity)

    override fun putAll(from: Map<out K, V>) {
        var minimumCapacity = entryCount + from.size
        var prevSize = entryCount
        // Grows for the worst case where no key in from is present yet; the table gets two slots
        // per entry.
        if (hashes.size < minimumCapacity) {
            hashes = hashes.copyOf(minimumCapacity)
            table = table.copyOf(minimumCapacity * 2)
        }
        if (entryCount != prevSize) throw ConcurrentModificationException()
        for ((key, value) in from) {
            put(key, value)
        }
    }

    /** True when every element of [collection] is a key of this map. */
    @Suppress("UNCHECKED_CAST")
    fun containsAll(collection: Collection<*>): Boolean {
        for (element in collection) {
            // The cast is unchecked, so a key of the wrong type reaches containsKey instead of
            // throwing here.
            if (!super.containsKey(element as K)) return false
        }
        return true
    }

    /** Removes every key found in [collection]; true when the map changed. */
    @Suppress("UNCHECKED_CAST")
    fun removeAll(collection: Collection<*>): Boolean {
        val prevSize = entryCount
        for (element in collection) {
            super<SimpleIndexedHashMap>.remove(element as K)
        }
        // Reports a change only when the entry count moved; keys that were absent or repeated add
        // nothing.
        return prevSize != entryCount
    }

    /** Removes every entry whose key is not in [collection]; true when the map changed. */
    fun retainAll(collection: Collection<*>): Boolean {
        val prevSize = entryCount
        // Runs from the highest index down; prevSize fixes the start before any removal.
        for (i in prevSize - 1 downTo 0) {
            if (!collection.contains(keyAt(i))) {
                removeAt(i)
            }
        }
        return prevSize != entryCount
    }

    override val keys: MutableSet<K>
        get() {
            // Each view is created on first access and the same instance is returned afterwards.
            return _keys ?: MapKeySet(this).also { _keys = it }
        }
    private var _keys: MapKeySet<K, V>? = null

    override val values: MutableCollection<V>
        get() {
            return _values ?: MapValues(this).also { _values = it }
        }
    private var _values: MapValues<K, V>? = null

    override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
        get() {
            return _entries ?: MapEntrySet(0, this).also { _entries = it }
        }

    private var _entries: MapEntrySet<K, V>? = null
}
