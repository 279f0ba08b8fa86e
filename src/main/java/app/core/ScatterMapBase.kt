/*
 * Holds storage and sizing helpers for open-addressed hash maps that keep one control byte per
 * slot alongside parallel key and value arrays. Tables have 2^n - 1 slots and must grow at 7/8
 * load. Slots are marked Empty, Deleted or full in packed metadata longs, which the helpers read
 * and write byte by byte. Fresh tables share the empty arrays and EmptyGroup, so a table without
 * slots allocates nothing.
 */
package app.core

import kotlinx.coroutines.Dispatchers

/**
 * Storage shared by the open-addressed maps: one control byte per slot packed eight per long in
 * [metadata] (a byte below 0x80 is a full slot holding a 7-bit hash tag, 0x80 Empty, 0xFE Deleted,
 * 0xFF the Sentinel at byte [mask]), the keys and the int values by slot.
 */
abstract class ScatterMapBase {
    @JvmField var metadata: LongArray = ScatterMapUtils.EmptyGroup
    @JvmField var keys: Array<Any?> = EmptyObjectArrays.EMPTY
    @JvmField var values: IntArray = EmptyIntArrays.EMPTY

    /** Slot count minus one (2^n - 1), used as the probe mask; 0 before any allocation. */
    @JvmField var mask: Int = 0
    @JvmField var size: Int = 0
}

/** Capacity arithmetic and control-byte helpers of the scatter maps. */
object ScatterMapUtils {
    private const val EMPTY = 0x80L
    private const val DELETED = 0xFEL
    private const val SENTINEL = 0xFFL

    /** Control bytes of a table without slots: the Sentinel at byte 0, every other byte Empty. */
    @JvmField
    val EmptyGroup: LongArray = longArrayOf(
        (-0x7f7f7f7f7f7f7f80L and 0xFFL.inv()) or SENTINEL,
        -0x7f7f7f7f7f7f7f80L,
    )

    /** Smallest 2^n - 1 that is at least [capacity]; 0 for 0. */
    fun normalizeCapacity(capacity: Int): Int =
        if (capacity > 0) -1 ushr Integer.numberOfLeadingZeros(capacity) else 0

    /** Entries a table of [capacity] slots takes before it must grow: 7/8 of the slots. */
    fun loadedCapacity(capacity: Int): Int = if (capacity == 7) 6 else capacity - capacity / 8

    /** Slots needed so that [capacity] entries fit under the load factor. */
    fun unloadedCapacity(capacity: Int): Int = if (capacity == 7) 8 else capacity + (capacity - 1) / 7

    /** Slot count after a resize of a table of [capacity] slots (6 for an unallocated one). */
    fun nextCapacity(capacity: Int): Int = if (capacity == 0) 6 else capacity * 2 + 1

    /**
     * Slot i lives in long i / 8 at bit offset (i mod 8) * 8. Example: slot 10 is byte 2 of long
     * 1.
     */
    private fun byteAt(metadata: LongArray, index: Int): Long =
        (metadata[index shr 3] shr ((index and 7) shl 3)) and 0xFFL

    private fun setByte(metadata: LongArray, index: Int, value: Long) {
        val shift = (index and 7) shl 3
        // Clears the target byte before OR-ing in value, so value must fit in 8 bits.
        metadata[index shr 3] = (metadata[index shr 3] and (0xFFL shl shift).inv()) or (value shl shift)
    }

    /** First slot in [start, end) whose control byte is Empty, or -1. */
    fun findEmptySlot(metadata: LongArray, start: Int, end: Int): Int {
        for (i in start until end) {
            if (byteAt(metadata, i) == EMPTY) return i
        }
        return -1
    }

    /**
     * Prepares an in-place rehash of a table of [capacity] slots: full slots become Deleted (still
     * to be placed), Deleted and Empty ones become Empty; the Sentinel and the copy of the first
     * group that follows it are restored.
     */
    fun convertMetadataForCleanup(metadata: LongArray, capacity: Int) {
        for (i in 0 until capacity) {
            // byteAt masks to 0..255, so full slots are exactly the bytes below 0x80, and Empty,
            // Deleted and Sentinel are all at or above it.
            setByte(metadata, i, if (byteAt(metadata, i) < EMPTY) DELETED else EMPTY)
        }
        setByte(metadata, capacity, SENTINEL)
        for (i in 0 until 7) {
            // Example: with 15 slots, the Sentinel sits at byte 15 and bytes 16 through 22 copy
            // bytes 0 through 6.
            setByte(metadata, capacity + 1 + i, byteAt(metadata, i))
        }
    }
}

/**
 * Zero-length arrays shared by every empty table, so empty tables allocate no arrays of their own.
 */
object EmptyIntArrays {
    @JvmField val EMPTY = IntArray(0)
}

object EmptyObjectArrays {
    @JvmField val EMPTY = arrayOfNulls<Any>(0)

    /** Provides the IO dispatcher's [ServiceConfig] (WidgetServiceFactory's ioDispatcherProvider). */
    @JvmField val IO_PROVIDER = ServiceConfigProvider(ServiceConfig(Dispatchers.IO))
}

object Preconditions {
    /**
     * Returns Nothing, so it can stand in expression position, such as after `?:`.
     */
    fun fail(message: String): Nothing = throw IllegalArgumentException(message)
}
