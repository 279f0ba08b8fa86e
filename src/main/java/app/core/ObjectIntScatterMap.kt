/*
 * Maps object keys to `Int` values with open addressing over flat arrays: `metadata` packs one
 * control byte per slot, eight per `Long`, beside parallel `keys` and `values` arrays indexed by
 * slot. `findOrInsertSlot` hashes a key, starts probing at `h1` masked to capacity, and scans
 * eight control bytes at once with bitwise tricks, checking keys only where a byte equals `h2`. It
 * returns the slot of an existing key, or the bitwise inverse of a newly claimed slot, and `set`
 * accepts either form. When `growthLeft` runs out, an insert either compacts tombstones in place
 * or rehashes into larger arrays.
 */
package app.core

// Control byte values stored in the metadata array
private const val Empty = 0x80L
/**
 * All three markers have bit 7 set, so any byte of 0x80 or more is not a live entry. Bit 0 is set
 * only in `Sentinel`, and bit 1 is clear only in `Empty`; the group scans below test exactly these
 * bits.
 */
private const val Deleted = 0xFEL
private const val Sentinel = 0xFFL

class ObjectIntScatterMap<K>(capacity: Int) : ScatterMapBase() {
    /**
     * Counts the `Empty` slots that can still be claimed before an insert must clean up or grow;
     * reusing a `Deleted` slot does not consume it.
     */
    @JvmField var growthLeft = 0

    constructor() : this(6)

    init {
        // Zero passes this check and gives a map with no slots.
        if (capacity < 0) Preconditions.fail("Capacity must be a positive value.")

        metadata = ScatterMapUtils.EmptyGroup
        keys = EmptyObjectArrays.EMPTY
        values = EmptyIntArrays.EMPTY
        allocateArrays(ScatterMapUtils.unloadedCapacity(capacity))
    }

    @OptIn(ExperimentalStdlibApi::class)
    fun findEmptySlot(h1: Int): Int {
        val mask = mask
        var probeOffset = 0
        var index = h1 and mask
        do {
            // Read the 8 control bytes of the group that starts at index
            val wordIndex = index shr 3
            // Bit offset of `index` within its `Long`; for example, index 11 gives word 1 and
            // shift 24.
            val shift = (index and 7) shl 3
            // Joins the tail of one word with the head of the next, so the group may start at any
            // byte. When `shift` is 0, `shl 64` acts as `shl 0`, so the mask `(-shift shr 63)` is
            // 0 and drops that term.
            val word = ((metadata[wordIndex + 1] shl (64 - shift)) and (-shift.toLong() shr 63)) or
                (metadata[wordIndex] ushr shift)

            // Keeps bit 7 of each byte whose bit 7 is set and bit 0 is clear, which matches
            // `Empty` (0x80) and `Deleted` (0xFE) but not `Sentinel` (0xFF) or live bytes.
            val wordEmptyOrDeleted = word and (word.inv() shl 7) and 0x8080808080808080uL.toLong()
            if (wordEmptyOrDeleted != 0L) {
                // Trailing zeros divided by 8 give the byte offset of the first match; a match at
                // bit 23 means slot `index + 2`.
                return (index + (wordEmptyOrDeleted.countTrailingZeroBits() shr 3)) and mask
            }

            // The step grows by 8 on each miss, so the group starts move by 8, then 16, then 24,
            // and so on past the first index.
            probeOffset += 8
            index = (index + probeOffset) and mask
        } while (true)
    }

    @OptIn(ExperimentalStdlibApi::class)
    fun findOrInsertSlot(key: K): Int {
        // Spread the hash: h1 selects where probing starts, h2 is kept in the control byte
        val hashCode = (key?.hashCode() ?: 0) * -862048943
        // `h1` takes the upper 25 bits and `h2` the low 7, so `h2` is 0..127 and always reads as a
        // live control byte.
        val hash = hashCode xor (hashCode shl 16)
        val h1 = hash ushr 7
        val h2 = hash and 0x7F
        val mask = mask
        var probeOffset = 0
        var index = h1 and mask

        do {
            val wordIndex = index shr 3
            val shift = (index and 7) shl 3
            val word = ((metadata[wordIndex + 1] shl (64 - shift)) and (-shift.toLong() shr 63)) or
                (metadata[wordIndex] ushr shift)

            // Bytes of the group whose value equals h2
            val matched = word xor (h2.toLong() * 0x0101010101010101L)
            // A zero-byte test on `matched`: it flags candidate bytes that equal `h2`, and the key
            // comparison below decides the real match.
            val wordHasHash = matched.inv() and (matched - 0x0101010101010101L) and 0x8080808080808080uL.toLong()

            var i = wordHasHash
            while (i != 0L) {
                val slot = (index + (i.countTrailingZeroBits() shr 3)) and mask
                if (keys[slot] == key) return slot
                // Clears the lowest flagged bit so the loop moves to the next candidate in the
                // group.
                i = i and (i - 1) // clear lowest bit
            }

            // Keeps only bytes with bit 7 set and bit 1 clear, which is `Empty` alone. An empty
            // byte ends the probe chain, so the key is absent and the entry is inserted here.
            val wordEmpty = (word.inv() shl 6) and word and 0x8080808080808080uL.toLong()
            if (wordEmpty != 0L) {
                // `findEmptySlot` also accepts `Deleted`, so the first tombstone on the probe path
                // from `h1` can be reused.
                var insertionSlot = findEmptySlot(h1)

                // Insert a new entry
                if (growthLeft == 0 &&
                    ((metadata[insertionSlot shr 3] shr ((insertionSlot and 7) shl 3)) and 0xFFL) != Deleted
                ) {
                    // Cleans up in place instead of growing when the table is at most 25/32 full.
                    // With mask 63 the limit is 63·25 = 1575, so up to 49 live entries (49·32 =
                    // 1568) choose cleanup.
                    if (
                        mask > 8 &&
                        size.toULong() * 32u <= mask.toULong() * 25u
                    ) {
                        // Too many deleted items
                        val oldMetadata = metadata
                        val oldCapacity = mask
                        val oldKeys = keys
                        val oldValues = values

                        ScatterMapUtils.convertMetadataForCleanup(oldMetadata, oldCapacity)
                        var i = 0
                        var firstDeletedSlot = -1
                        while (i != oldCapacity) {
                            val slotWord = oldMetadata[i shr 3]
                            when ((slotWord shr ((i and 7) shl 3)) and 0xFFL) {
                                Empty -> {
                                    firstDeletedSlot = i
                                    i++
                                }
                                Deleted -> {
                                    val key = oldKeys[i]
                                    val keyHash = (key?.hashCode() ?: 0) * -862048943
                                    val h = keyHash xor (keyHash shl 16)
                                    val hh1 = h ushr 7
                                    val newSlot = findEmptySlot(hh1)
                                    val oldIndex = hh1 and oldCapacity
                                    // If the best free slot and the current slot fall in the same
                                    // 8-slot probe group counted from the entry's start index, the
                                    // entry stays put and only its `h2` byte is restored.
                                    if (
                                        ((newSlot - oldIndex) and oldCapacity) / 8 ==
                                            ((i - oldIndex) and oldCapacity) / 8
                                    ) {
                                        oldMetadata[i shr 3] = (h and 0x7F).toLong() shl (i and 7 shl 3) or
                                            (oldMetadata[i shr 3] and (0xFFL shl (i and 7 shl 3)).inv())
                                        // Rewrites the last word from the first 7 bytes of word 0
                                        // with its top byte forced to 0x80. Scans that run past
                                        // the end then see slots 0–6 again after each in-place
                                        // change.
                                        oldMetadata[oldMetadata.lastIndex] = (oldMetadata[0] and 0x00FF_FFFF_FFFF_FFFFuL.toLong()) or
                                            Long.MIN_VALUE
                                        i++
                                        continue
                                    }

                                    val slotWord = oldMetadata[newSlot shr 3]
                                    // If the target is `Empty`, the entry moves there and its old
                                    // slot becomes free. Otherwise the target holds another entry
                                    // still waiting to be re-placed, and the two are swapped.
                                    if (((slotWord shr ((newSlot and 7) shl 3)) and 0xFFL) == Empty) {
                                        oldMetadata[newSlot shr 3] = (slotWord and (0xFFL shl ((newSlot and 7) shl 3)).inv()) or
                                            ((h and 0x7F).toLong() shl ((newSlot and 7) shl 3))
                                        oldMetadata[i shr 3] = (oldMetadata[i shr 3] and (0xFFL shl ((i and 7) shl 3)).inv()) or
                                            (Empty shl ((i and 7) shl 3))
                                        oldKeys[newSlot] = oldKeys[i]
                                        oldKeys[i] = null
                                        oldValues[newSlot] = oldValues[i]
                                        oldValues[i] = 0

                                        firstDeletedSlot = i
                                    } else {
                                        oldMetadata[newSlot shr 3] =
                                            (slotWord and (0xFFL shl ((newSlot and 7) shl 3)).inv()) or
                                                ((h and 0x7F).toLong() shl ((newSlot and 7) shl 3))

                                        if (firstDeletedSlot == -1) {
                                            firstDeletedSlot = ScatterMapUtils.findEmptySlot(oldMetadata, i + 1, oldCapacity)
                                        }

                                        // Uses `firstDeletedSlot` as scratch space to swap the
                                        // entries at `newSlot` and `i` in both arrays.
                                        oldKeys[firstDeletedSlot] = oldKeys[newSlot]
                                        oldKeys[newSlot] = oldKeys[i]
                                        oldKeys[i] = oldKeys[firstDeletedSlot]
                                        oldValues[firstDeletedSlot] = oldValues[newSlot]
                                        oldValues[newSlot] = oldValues[i]
                                        oldValues[i] = oldValues[firstDeletedSlot]
                                        // Check the current index as we swapped a Deleted item into index.
                                        i--
                                    }
                                    oldMetadata[oldMetadata.lastIndex] = (oldMetadata[0] and 0x00FF_FFFF_FFFF_FFFFuL.toLong()) or
                                        Long.MIN_VALUE
                                    i++
                                }
                                else -> {
                                    i++
                                }
                            }
                        }
                        // Cleanup reclaims tombstones, so the budget is recomputed from live
                        // entries only.
                        growthLeft = ScatterMapUtils.loadedCapacity(mask) - size
                    } else {
                        val newCapacity = ScatterMapUtils.nextCapacity(mask)
                        val oldCapacity = mask
                        val oldMetadata = metadata
                        val oldKeys = keys
                        val oldValues = values

                        // `allocateArrays` replaces the fields, so the old arrays must be captured
                        // first. `findEmptySlot` below then probes the new table.
                        allocateArrays(newCapacity)
                        val newMetadata = metadata
                        val newCapacityMask = this.mask
                        val newKeys = keys
                        val newValues = values

                        for (i in 0 until oldCapacity) {
                            // Only bytes below 0x80, which are `h2` values, hold live entries to
                            // copy.
                            if (((oldMetadata[i shr 3] shr ((i and 7) shl 3)) and 0xFFL) < Empty) {
                                val oldKey = oldKeys[i]
                                val keyHash = (oldKey?.hashCode() ?: 0) * -862048943
                                val hash = keyHash xor (keyHash shl 16)
                                val newSlot = findEmptySlot(hash ushr 7)
                                newMetadata[newSlot shr 3] = (newMetadata[newSlot shr 3] and
                                    (0xFFL shl ((newSlot and 7) shl 3)).inv()) or
                                    ((hash and 0x7F).toLong() shl ((newSlot and 7) shl 3))
                                newMetadata[(((newSlot - 7) and newCapacityMask) + (newCapacityMask and 7)) shr 3] =
                                    newMetadata[newSlot shr 3]
                                newKeys[newSlot] = oldKey
                                newValues[newSlot] = oldValues[i]
                            }
                        }
                    }
                    // Cleanup or growth moved slots, so the insertion slot is searched again.
                    insertionSlot = findEmptySlot(h1)
                }
                size++
                growthLeft -= if ((metadata[insertionSlot shr 3] shr ((insertionSlot and 7) shl 3)) and 0xFFL == Empty) 1 else 0
                metadata[insertionSlot shr 3] = (
                    metadata[insertionSlot shr 3] and
                        (0xFFL shl (insertionSlot and 7 shl 3)).inv()
                    ) or (h2.toLong() shl (insertionSlot and 7 shl 3))
                // For slots 0–6, this copies word 0 into the word past the sentinel so group reads
                // that wrap around see them. For mask 15 and slot 3, `((3−7) and 15) + 7` is 19,
                // which is word 2; for slot 10 the target is the slot's own word 1.
                metadata[(((insertionSlot - 7) and this.mask) + (this.mask and 7)) shr 3] =
                    metadata[insertionSlot shr 3]
                // The inverse is negative, which marks a new slot; slot 5 returns −6.
                return insertionSlot.inv()
            }

            probeOffset += 8
            index = (index + probeOffset) and mask
        } while (true)
    }

    fun allocateArrays(newCapacity: Int) {
        mask = if (newCapacity > 0) {
            // The table has at least 7 slots whatever capacity is asked for.
            maxOf(7, ScatterMapUtils.normalizeCapacity(newCapacity))
        } else {
            0
        }

        metadata = if (mask == 0) {
            ScatterMapUtils.EmptyGroup
        } else {
            // Every byte starts as `Empty`. The length covers mask + 1 bytes rounded up to whole
            // words plus one extra word for wrap-around reads: mask 7 gives 2 words, mask 15 gives
            // 3.
            LongArray(((mask + 15) and 7.inv()) shr 3).apply { fill(0x8080808080808080uL.toLong()) }
        }
        val lastIndex = mask shr 3
        // The sentinel sits at byte `mask`, one past the last slot, because `keys` and `values`
        // hold `mask` entries.
        metadata[lastIndex] = (metadata[lastIndex] and (0xFFL shl ((mask and 7) shl 3)).inv()) or
            (Sentinel shl ((mask and 7) shl 3))

        // `size` is not reset here, so when growing, the budget already counts the entries about
        // to be copied in.
        growthLeft = ScatterMapUtils.loadedCapacity(mask) - size

        keys = arrayOfNulls<Any>(mask)
        values = IntArray(mask)
    }

    /**
     * Marks the slot `Deleted`, not `Empty`, so probe chains that pass through it still reach
     * later keys; `growthLeft` is unchanged.
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun removeAt(index: Int) {
        size--

        metadata[index shr 3] = (metadata[index shr 3] and (0xFFL shl ((index and 7) shl 3)).inv()) or
            (Deleted shl ((index and 7) shl 3))

        // Keeps the wrap-around copy of slots 0–6 in step, as in the insertion path.
        metadata[(((index - 7) and mask) + (mask and 7)) shr 3] = metadata[index shr 3]

        keys[index] = null
    }

    fun set(value: Int, key: K) {
        // A negative result is a new slot and is inverted back to a real index; either way the key
        // and value are then written.
        var index = findOrInsertSlot(key)
        if (index < 0) {
            index = index.inv()
        }
        keys[index] = key
        values[index] = value
    }
}
