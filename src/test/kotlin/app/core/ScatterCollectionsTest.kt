/*
 * Checks open-addressing hash collections that keep keys, values and a control-byte array side by
 * side. An ObjectIntScatterMap is filled through its own insert path. Its arrays are then loaded
 * into other map and set types to check that lookup, equality, hashing and printing all read the
 * same layout. IndexedHashMap is tested separately through its Map views.
 */
package app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScatterCollectionsTest {

    /**
     * set takes the value first and the key second. Pairs are inserted in list order, so reversed
     * input checks that equality does not depend on insertion order.
     */
    private fun <K> layout(entries: List<Pair<K, Int>>) =
        ObjectIntScatterMap<K>().apply { entries.forEach { (k, v) -> set(v, k) } }

    /**
     * A non-negative slot indexes values, and any other result is reported as a missing key.
     */
    private fun valueOf(map: ObjectIntScatterMap<String>, key: String): Int? =
        map.findOrInsertSlot(key).let { if (it >= 0) map.values[it] else null }

    /**
     * The set is given the map's own key and metadata arrays, not copies, so membership is checked
     * against the map's real slots.
     */
    private fun setOver(map: ScatterMapBase) = object : ObjectHashSet() {}.apply {
        slots = map.keys; controlBytes = map.metadata; capacityMask = map.mask; size = map.size
    }

    @Test
    fun objectIntMapPutsReplacesRemovesAndGrowsThroughChurn() {
        val map = layout((0 until 100).map { "k$it" to it * 10 })
        assertEquals(100, map.size)
        assertTrue(map.mask >= 127)
        // Setting an existing key replaces its value, so the size stays at 100.
        map.set(7, "k3")
        assertEquals(100, map.size)
        assertEquals(7, valueOf(map, "k3"))
        // removeAt takes a slot index, so the key is looked up first.
        map.removeAt(map.findOrInsertSlot("k5"))
        assertEquals(99, map.size)
        assertFalse("k5" in setOver(map))
        // Inserting and removing many keys reuses deleted slots (in-place cleanup) and regrows.
        for (round in 0 until 30) {
            (0 until 40).forEach { map.set(round, "r$round-$it") }
            (0 until 40).forEach { map.removeAt(map.findOrInsertSlot("r$round-$it")) }
        }
        // After 30 rounds of 40 inserts and 40 removals, only the 99 original keys remain.
        assertEquals(99, map.size)
        // k3 is skipped because it now holds 7, and k5 because it was removed.
        for (i in 0 until 100) if (i != 5 && i != 3) assertEquals(i * 10, valueOf(map, "k$i"))
        assertFalse("r3-3" in setOver(map))
    }

    @Test
    fun intMapHashSetAndLongMapReadTheSharedLayout() {
        val entries = (1..20).map { it to it }
        val a = layout(entries)
        val b = layout(entries.reversed())
        // Copies an Object-keyed layout into an int-keyed map. Empty key slots become 0, and each
        // value becomes "v" plus its key, or null for an empty slot.
        fun intMap(m: ObjectIntScatterMap<Int>) = object : IntScatterMap<String>() {}.apply {
            controlBytes = m.metadata; capacityMask = m.mask; size = m.size
            keys = IntArray(m.keys.size) { (m.keys[it] as Int?) ?: 0 }
            values = Array<Any?>(m.keys.size) { i -> m.keys[i]?.let { "v$it" } }
        }
        val ia = intMap(a)
        assertEquals("v7", ia[7])
        assertNull(ia[21])
        // 0 fills the empty slots in keys, yet contains(0) is false, so lookup must consult the
        // control bytes and not the raw key array.
        assertTrue(ia.containsKey(20) && !ia.contains(0))
        // a and b were filled in opposite orders, so equal maps and equal hash codes show that
        // comparison is by content.
        assertEquals(ia, intMap(b))
        assertEquals(ia.hashCode(), intMap(b).hashCode())

        val set = setOver(a)
        assertTrue(5 in set && 99 !in set)
        assertEquals(set, setOver(b))
        // toString lists the 20 elements separated by ", ".
        assertEquals(20, set.toString().split(", ").size)

        fun longMap(m: ObjectIntScatterMap<Int>) = object : LongValueMap() {}.apply {
            keys = m.keys; metadata = m.metadata; capacity = m.mask; size = m.size
            values = LongArray(m.keys.size) { i -> ((m.keys[i] as Int?) ?: 0) * 100L }
        }
        assertEquals(900L, longMap(a).getOrThrow(9))
        // -1 marks a key that is not present.
        assertEquals(-1, longMap(a).findIndex(42))
        assertEquals(longMap(a), longMap(b))
        // Same size, but a holds 20 where the other holds 21: unequal, not a NoSuchElementException.
        assertFalse(longMap(a) == longMap(layout((1..19).map { it to it } + (21 to 21))))
    }

    @Test
    fun intListOfAppendsIntoGrowableStorage() {
        val list = intListOf(4, 5, 6)
        assertEquals(3, list.size)
        assertEquals(listOf(4, 5, 6), list.values.take(3))
    }

    @Test
    fun indexedHashMapKeepsEntriesAndViewsInStep() {
        val map = IndexedHashMap<Any?, Int>()
        // "Aa" and "BB" share a hash code.
        map.putAll(mapOf("Aa" to 1, "BB" to 2, null to 3, 10 to 4))
        assertEquals(4, map.size)
        assertEquals(2, map["BB"])
        assertEquals(3, map[null])
        assertEquals(2, map.put("BB", 20))
        map.entries.first { it.key == "Aa" }.setValue(11)
        assertEquals(11, map["Aa"])
        assertTrue(map.containsAll(listOf("Aa", null)))
        assertTrue(map.removeAll(listOf("Aa", "zz")))
        assertFalse(map.removeAll(listOf("Aa")))
        val keys = map.keys.iterator()
        while (keys.hasNext()) if (keys.next() == 10) keys.remove()
        assertTrue(map.retainAll(listOf("BB")))
        assertEquals(mapOf("BB" to 20), HashMap(map))
        assertEquals(listOf(20), map.values.toList())
    }
}
