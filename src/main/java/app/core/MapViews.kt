/*
 * Provides live key, value and entry views over an IndexedHashMap without copying it; every read
 * goes through the map's index-based accessors. One shared iterator walks positions 0 until
 * entryCount. On remove it deletes by index and steps back, so the entry now at that position is
 * visited next. All views report their size from entryCount and reject add, so they can shrink the
 * map but never grow it.
 */
package app.core

/**
 * Iterates the entries of [map] by index; remove() deletes the entry last returned, and the next
 * index steps back so no entry is skipped.
 */
private abstract class IndexIterator<K, V, T>(val map: IndexedHashMap<K, V>) : MutableIterator<T> {
    /**
     * Position of the next entry to return. It grows only in next() and drops by one in remove().
     */
    var index = 0
    /**
     * Set by next() and cleared by remove(), so two removes without a next() between them fail the
     * check.
     */
    var canRemove = false

    abstract fun elementAt(index: Int): T

    /**
     * entryCount is read on every call, so removals made through the map or the iterator shorten
     * the walk at once.
     */
    override fun hasNext(): Boolean = index < map.entryCount

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        canRemove = true
        return elementAt(index++)
    }

    override fun remove() {
        check(canRemove) { "next() was not called" }
        // Example: after next() returned entry 2, index is 3. remove() deletes at 2 and leaves
        // index at 2, so the following next() returns whatever now sits at position 2.
        map.removeAt(--index)
        canRemove = false
    }
}

/** Live key view of an [IndexedHashMap]; adding through it is not supported. */
class MapKeySet<K, V>(private val map: IndexedHashMap<K, V>) : AbstractMutableSet<K>() {
    override val size: Int get() = map.entryCount

    override fun add(element: K): Boolean = throw UnsupportedOperationException()

    override fun contains(element: K): Boolean = map.containsKey(element)

    override fun remove(element: K): Boolean {
        // The map's remove gives no result here, so a drop in entryCount is what tells whether the
        // key was present.
        val before = map.entryCount
        map.remove(element)
        return before != map.entryCount
    }

    override fun iterator(): MutableIterator<K> = object : IndexIterator<K, V, K>(map) {
        override fun elementAt(index: Int): K = map.keyAt(index)
    }
}

/** Live value view of an [IndexedHashMap]; adding through it is not supported. */
class MapValues<K, V>(private val map: IndexedHashMap<K, V>) : AbstractMutableCollection<V>() {
    override val size: Int get() = map.entryCount

    override fun add(element: V): Boolean = throw UnsupportedOperationException()

    override fun iterator(): MutableIterator<V> = object : IndexIterator<K, V, V>(map) {
        override fun elementAt(index: Int): V = map.valueAt(index)
    }
}

/**
 * Live entry view of an [IndexedHashMap]; each entry reads and writes the map at its index.
 * [kind] is the view variant IndexedHashMap asks for (0).
 */
class MapEntrySet<K, V>(private val kind: Int, private val map: IndexedHashMap<K, V>) :
    AbstractMutableSet<MutableMap.MutableEntry<K, V>>() {
    override val size: Int get() = map.entryCount

    override fun add(element: MutableMap.MutableEntry<K, V>): Boolean = throw UnsupportedOperationException()

    override fun iterator(): MutableIterator<MutableMap.MutableEntry<K, V>> =
        object : IndexIterator<K, V, MutableMap.MutableEntry<K, V>>(map) {
            override fun elementAt(index: Int): MutableMap.MutableEntry<K, V> =
                object : MutableMap.MutableEntry<K, V> {
                    // Key and value are read from the map on every access, so an entry reflects
                    // later writes at its index. setValue writes straight through to the map.
                    override val key: K get() = map.keyAt(index)
                    override val value: V get() = map.valueAt(index)
                    override fun setValue(newValue: V): V = map.setValueAt(index, newValue)
                    // equals and hashCode follow the Map.Entry contract: equal key and value, and
                    // key hash xor value hash. So these entries compare equal to matching entries
                    // of other maps.
                    override fun equals(other: Any?): Boolean =
                        other is Map.Entry<*, *> && other.key == key && other.value == value
                    override fun hashCode(): Int = (key?.hashCode() ?: 0) xor (value?.hashCode() ?: 0)
                    override fun toString(): String = "$key=$value"
                }
        }
}
