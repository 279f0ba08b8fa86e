/*
 * Keeps key-value pairs in two parallel arrays sorted by key hash, so each lookup is a binary
 * search. indexOf returns a key's index or, inverted, the slot where the key would go. put and
 * removeAt use that slot to shift the hashes and the key/value pairs together. Only the first
 * entryCount slots are live, and removal and clear null the table cells they free.
 */
package app.core

/**
 * Array-backed map: [hashes] keeps the key hashes of the [entryCount] entries in ascending order,
 * and [table] keeps each entry's key and value side by side (key at 2i, value at 2i + 1), so a
 * lookup is a binary search over the hashes and entries are reached by index.
 */
open class SimpleIndexedHashMap<K, V>(initialCapacity: Int) {
    @JvmField var hashes: IntArray = IntArray(initialCapacity)
    @JvmField var table: Array<Any?> = arrayOfNulls(initialCapacity * 2)
    @JvmField var entryCount: Int = 0

    constructor() : this(0)

    val size: Int
        get() = entryCount

    fun isEmpty(): Boolean = entryCount == 0

    /** Index of [key], or the bitwise inverse of the index where it would be inserted. */
    private fun indexOf(key: Any?): Int {
        // A null key is stored and searched under hash 0, the same as any key whose hashCode is 0.
        val hash = key?.hashCode() ?: 0
        var lo = 0
        var hi = entryCount - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val midHash = hashes[mid]
            if (midHash < hash) lo = mid + 1 else if (midHash > hash) hi = mid - 1 else {
                // Equal hashes form a run: look for the key on both sides of mid.
                var i = mid
                while (i >= 0 && hashes[i] == hash) {
                    if (table[i shl 1] == key) return i
                    i--
                }
                i = mid + 1
                while (i < entryCount && hashes[i] == hash) {
                    if (table[i shl 1] == key) return i
                    i++
                }
                // An absent key whose hash run exists is placed after the run. For hashes [3, 7,
                // 7, 9] and an absent key with hash 7, the scans stop at indexes 0 and 3, which
                // gives 3.inv() = -4.
                return i.inv()
            }
        }
        // A negative result always means the key is absent, since inv maps 0 to -1; put gets the
        // slot back by applying inv again.
        return lo.inv()
    }

    fun containsKey(key: K): Boolean = indexOf(key) >= 0

    fun containsValue(value: V): Boolean {
        for (i in 0 until entryCount) {
            if (table[(i shl 1) + 1] == value) return true
        }
        return false
    }

    operator fun get(key: K): V? {
        val index = indexOf(key)
        @Suppress("UNCHECKED_CAST")
        return if (index >= 0) table[(index shl 1) + 1] as V else null
    }

    /**
     * index must be below entryCount; cells past it hold no live entry.
     */
    @Suppress("UNCHECKED_CAST")
    fun keyAt(index: Int): K = table[index shl 1] as K

    @Suppress("UNCHECKED_CAST")
    fun valueAt(index: Int): V = table[(index shl 1) + 1] as V

    /** Replaces the value at [index] and returns the old one. */
    fun setValueAt(index: Int, value: V): V {
        val old = valueAt(index)
        table[(index shl 1) + 1] = value
        return old
    }

    /** Stores [value] under [key]; returns the value it replaced, or null for a new key. */
    fun put(key: K, value: V): V? {
        val index = indexOf(key)
        if (index >= 0) return setValueAt(index, value)
        val at = index.inv()
        if (entryCount >= hashes.size) {
            // Capacity grows from 0 to 4, then 4 to 6, then 6 to 9, about half again each time,
            // and the table keeps twice the hash capacity.
            val newCapacity = if (entryCount < 4) 4 else entryCount + (entryCount shr 1)
            hashes = hashes.copyOf(newCapacity)
            table = table.copyOf(newCapacity * 2)
        }
        if (at < entryCount) {
            // Shifts the hashes and pairs from at onward one slot right to open the slot; this is
            // skipped when appending at the end.
            hashes.copyInto(hashes, at + 1, at, entryCount)
            table.copyInto(table, (at + 1) shl 1, at shl 1, entryCount shl 1)
        }
        hashes[at] = key?.hashCode() ?: 0
        table[at shl 1] = key
        table[(at shl 1) + 1] = value
        entryCount++
        return null
    }

    /** Removes [key]; returns its value, or null when it was absent. */
    fun remove(key: K): V? {
        val index = indexOf(key)
        return if (index >= 0) removeAt(index) else null
    }

    /** Removes the entry at [index] and returns its value. */
    fun removeAt(index: Int): V {
        val old = valueAt(index)
        val last = entryCount - 1
        if (index < last) {
            hashes.copyInto(hashes, index, index + 1, entryCount)
            table.copyInto(table, index shl 1, (index + 1) shl 1, entryCount shl 1)
        }
        // Nulls the vacated last pair so the map stops referring to the removed key and value.
        table[last shl 1] = null
        table[(last shl 1) + 1] = null
        entryCount = last
        return old
    }

    fun clear() {
        table.fill(null, 0, entryCount shl 1)
        entryCount = 0
    }
}
