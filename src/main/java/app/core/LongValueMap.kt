/*
 * Implements lookups and the equals, hashCode and toString contract for a hash map from object
 * keys to long values. Keys and values sit in parallel arrays indexed by slot, and slot state is
 * kept in packed control bytes. findIndex scans eight control bytes at a time with word
 * arithmetic, confirms each candidate by key equality and stops at a group that holds an empty
 * slot. equals, hashCode and toString walk the control words in slot order and visit only full
 * slots, so their results do not depend on where entries landed.
 */
package app.core

/**
 * Open-addressing map from object keys to long values. Each byte of [metadata]
 * describes one slot; a byte below 0x80 marks a full slot.
 */
abstract class LongValueMap {
    @JvmField
    var size: Int = 0

    lateinit var keys: Array<Any?>

    lateinit var values: LongArray

    /**
     * Packs eight control bytes per long, with slot i in byte (i and 7) of word (i shr 3).
     * findIndex also reads the word after a slot's own word, so the array must reach past the last
     * group.
     */
    lateinit var metadata: LongArray

    /**
     * Used directly as the index mask, so probe positions wrap by AND; with capacity 15, position
     * 17 becomes 1.
     */
    @JvmField
    var capacity: Int = 0

    /** Returns the slot that holds [key], or -1 when the key is absent. */
    fun findIndex(key: Any?): Int {
        var probeOffset = 0
        // The multiply and the shl-16 xor scramble the hash, and a null key hashes as 0. The low 7
        // bits become hash2, the value compared against control bytes, and the remaining bits pick
        // the starting position.
        val hashCode = (key?.hashCode() ?: 0) * -862048943
        val hash = hashCode xor (hashCode shl 16)
        val hash2 = hash and 0x7f
        val mask = capacity
        var probeIndex = hash ushr 7
        while (true) {
            val index = probeIndex and mask
            val metadata = this.metadata
            val slot = index shr 3
            val shift = (index and 7) shl 3
            val low = metadata[slot] ushr shift
            // The group of 8 control bytes may straddle two longs
            val group = ((metadata[slot + 1] shl (64 - shift)) and (-shift.toLong() shr 63)) or low
            val matches = (hash2 * 72340172838076673L) xor group
            // Multiplying broadcasts hash2 into all eight bytes, so the xor is zero in every byte
            // whose control equals hash2, and this expression sets the top bit of such bytes. It
            // can also flag a non-matching byte, so each candidate is checked against the key.
            var candidates = matches.inv() and (matches - 72340172838076673L) and -9187201950435737472L
            while (candidates != 0L) {
                // Trailing zeros divided by 8 give the byte's position in the group, which is
                // added to the group start and wrapped by the mask.
                val candidate = ((java.lang.Long.numberOfTrailingZeros(candidates) shr 3) + index) and mask
                if (keys[candidate] == key) {
                    return candidate
                }
                candidates = candidates and (candidates - 1L)
            }
            // An empty slot in the group ends the probe
            if ((group and (group.inv() shl 6) and -9187201950435737472L) != 0L) {
                return -1
            }
            probeOffset += 8
            // The step grows by 8 each round, so successive groups start 8, 16, 24 slots after the
            // previous start.
            probeIndex = index + probeOffset
        }
    }

    fun getOrThrow(key: Any?): Long {
        val index =findIndex(key)
        if (index < 0) {
            throw NoSuchElementException(
                "There is no key $key in the map"
            )
        }
        return values[index]
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is LongValueMap) {
            return false
        }
        // Only this map's entries are looked up in other; equal sizes make that sufficient. A key
        // that other lacks makes the maps unequal.
        if (other.size != size) {
            return false
        }
        val keys = this.keys
        val values = this.values
        val metadata = this.metadata
        val lastIndex = metadata.size - 2
        for (i in 0..lastIndex) {
            var word = metadata[i]
            // Skip groups without any full slot
            if (((word.inv() shl 7) and word and -9187201950435737472L) != -9187201950435737472L) {
                val base = i shl 3
                // maxIndex is 8 for every word but the last, where (i - lastIndex).inv() ushr 31
                // is 1. The final word therefore scans only 7 slots, and the walk ends after it.
                val maxIndex = 8 - (i - lastIndex).inv().ushr(31)
                var j = 0
                while (j < maxIndex) {
                    if ((word and 0xffL) < 128L) {
                        val key = keys[base + j]
                        val index = other.findIndex(key)
                        if (index < 0 || values[base + j] != other.values[index]) {
                            return false
                        }
                    }
                    word = word shr 8
                    j++
                }
                if (maxIndex != 8) {
                    return true
                }
            }
        }
        return true
    }

    override fun hashCode(): Int {
        val keys = this.keys
        val values = this.values
        val metadata = this.metadata
        var result = 0
        val lastIndex = metadata.size - 2
        for (i in 0..lastIndex) {
            var word = metadata[i]
            if (((word.inv() shl 7) and word and -9187201950435737472L) != -9187201950435737472L) {
                val base = i shl 3
                val maxIndex = 8 - (i - lastIndex).inv().ushr(31)
                var j = 0
                while (j < maxIndex) {
                    if ((word and 0xffL) < 128L) {
                        val key = keys[base + j]
                        val value = values[base + j]
                        // Summing per-entry xors makes the result independent of slot order, so
                        // equal maps hash alike.
                        result += (key?.hashCode() ?: 0) xor value.hashCode()
                    }
                    word = word shr 8
                    j++
                }
                if (maxIndex != 8) {
                    return result
                }
            }
        }
        return result
    }

    override fun toString(): String {
        if (size == 0) {
            return "{}"
        }
        val s = StringBuilder("{")
        val keys = this.keys
        val values = this.values
        val metadata = this.metadata
        var index = 0
        val lastIndex = metadata.size - 2
        for (i in 0..lastIndex) {
            var word = metadata[i]
            if (((word.inv() shl 7) and word and -9187201950435737472L) != -9187201950435737472L) {
                val base = i shl 3
                val maxIndex = 8 - (i - lastIndex).inv().ushr(31)
                var j = 0
                while (j < maxIndex) {
                    if ((word and 0xffL) < 128L) {
                        val key = keys[base + j]
                        val value = values[base + j]
                        // A map that holds itself as a key prints (this) instead of recursing into
                        // its own toString.
                        s.append(if (key === this) "(this)" else key)
                        s.append("=")
                        s.append(value)
                        index++
                        if (index < size) {
                            s.append(", ")
                        }
                    }
                    word = word shr 8
                    j++
                }
                if (maxIndex != 8) {
                    break
                }
            }
        }
        return s.append('}').toString()
    }
}
