/*
 * Implements lookups, equality, hashing and printing for an open-addressing map from Int keys to
 * values. Its contents live in fields set elsewhere: parallel keys and values arrays, plus one
 * control byte per slot packed eight to a long. A control byte below 128 marks a full slot and
 * holds 7 bits of the key's hash. The lookups test eight control bytes at once with bit tricks and
 * compare keys only on a byte match. The three lookups share one probe loop, and equals, hashCode
 * and toString share one scan over full slots.
 */
package app.core

abstract class IntScatterMap<V> {
    /**
     * Eight control bytes per long, lowest byte first. Lookups also read the long after the
     * current group, so the array must extend one long past the last group holding slots.
     */
    lateinit var controlBytes: LongArray
    var size = 0
    /**
     * Every slot index is reduced with and capacityMask, so keys and values need at least
     * capacityMask + 1 entries.
     */
    var capacityMask: Int = 0
    lateinit var keys: IntArray
    lateinit var values: Array<Any?>

    fun containsKey(key: Int): Boolean {
        // Int.hashCode is the value itself. Multiplying and folding the low half into the high
        // half spreads it; the low 7 bits then become the tag kept in control bytes, and the
        // remaining bits pick the first slot.
        val hash = key.hashCode() * -862048943
        val mixed = hash xor (hash shl 16)
        val h2 = mixed and 0x7f
        val mask = this.capacityMask
        var startIndex = (mixed ushr 7) and mask
        var step = 0
        // The loop exits only on a key match or an empty byte, so it relies on the table always
        // keeping an empty slot somewhere along the probe.
        while (true) {
            val bytes = this.controlBytes
            val group = startIndex shr 3
            // shift is the bit offset of startIndex's byte within its long; current holds the
            // bytes from there upward.
            val shift = (startIndex and 7) shl 3
            val current = bytes[group] ushr shift
            // Fills the high end with the next long's low bytes, so slots always covers eight
            // consecutive slots. With shift 0, shl 64 acts as shl 0 on the JVM, so the mask from
            // -shift shr 63 (all ones for shift above 0, zero at 0) drops that term.
            val hi = (bytes[group + 1] shl (64 - shift)) and (-shift.toLong() shr 63)
            val slots = hi or current
            // Broadcasting the tag into all eight bytes and xoring makes a byte zero where the tag
            // matches. The next line sets bit 7 of zero bytes and may also flag a byte above one;
            // keys[slot] == key rejects those.
            val matches = (h2 * 0x0101010101010101L) xor slots
            var eqMask = matches.inv() and (matches - 0x0101010101010101L) and -0x7f7f7f7f7f7f7f80L
            while (eqMask != 0L) {
                // The trailing-zero count divided by 8 is the byte offset: 15 trailing zeros means
                // byte 1, so slot startIndex + 1, wrapped by mask.
                val slot = ((eqMask.countTrailingZeroBits() shr 3) + startIndex) and mask
                if (keys[slot] == key) return true
                eqMask = eqMask and (eqMask - 1)
            }
            // an empty slot in this group ends the probe
            if ((slots and (slots.inv() shl 6) and -0x7f7f7f7f7f7f7f80L) != 0L) return false
            // The empty test above needs bit 7 set and bit 1 clear in a byte, so full bytes and
            // high bytes with bit 1 set keep the probe going. Each round moves 8 slots further
            // than the last: from 5 with mask 63 it visits 5, 13, 29, 53, then 85 and 63 = 21.
            step += 8
            startIndex = (startIndex + step) and mask
        }
    }

    /**
     * Runs the same probe as containsKey and gives the same answer for every key.
     */
    fun contains(key: Int): Boolean {
        val hash = key.hashCode() * -862048943
        val mixed = hash xor (hash shl 16)
        val h2 = mixed and 0x7f
        val mask = this.capacityMask
        var startIndex = (mixed ushr 7) and mask
        var step = 0
        while (true) {
            val bytes = this.controlBytes
            val group = startIndex shr 3
            val shift = (startIndex and 7) shl 3
            val current = bytes[group] ushr shift
            val hi = (bytes[group + 1] shl (64 - shift)) and (-shift.toLong() shr 63)
            val slots = hi or current
            val matches = (h2 * 0x0101010101010101L) xor slots
            var eqMask = matches.inv() and (matches - 0x0101010101010101L) and -0x7f7f7f7f7f7f7f80L
            while (eqMask != 0L) {
                val slot = ((eqMask.countTrailingZeroBits() shr 3) + startIndex) and mask
                if (keys[slot] == key) return true
                eqMask = eqMask and (eqMask - 1)
            }
            // an empty slot in this group ends the probe
            if ((slots and (slots.inv() shl 6) and -0x7f7f7f7f7f7f7f80L) != 0L) return false
            step += 8
            startIndex = (startIndex + step) and mask
        }
    }

    operator fun get(key: Int): V? {
        val hash = key.hashCode() * -862048943
        val mixed = hash xor (hash shl 16)
        val h2 = mixed and 0x7f
        val mask = this.capacityMask
        var startIndex = (mixed ushr 7) and mask
        var step = 0
        while (true) {
            val bytes = this.controlBytes
            val group = startIndex shr 3
            val shift = (startIndex and 7) shl 3
            val current = bytes[group] ushr shift
            val hi = (bytes[group + 1] shl (64 - shift)) and (-shift.toLong() shr 63)
            val slots = hi or current
            val matches = (h2 * 0x0101010101010101L) xor slots
            var eqMask = matches.inv() and (matches - 0x0101010101010101L) and -0x7f7f7f7f7f7f7f80L
            while (eqMask != 0L) {
                val slot = ((eqMask.countTrailingZeroBits() shr 3) + startIndex) and mask
                // A null result means either a missing key or a key stored with null; equals calls
                // contains to tell the two apart.
                if (keys[slot] == key) return values[slot] as V
                eqMask = eqMask and (eqMask - 1)
            }
            // an empty slot in this group ends the probe
            if ((slots and (slots.inv() shl 6) and -0x7f7f7f7f7f7f7f80L) != 0L) return null
            step += 8
            startIndex = (startIndex + step) and mask
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is IntScatterMap<*>) return false
        // Equal sizes plus every entry here being found in other with an equal value is enough,
        // because keys are distinct within one map.
        if (other.size != this.size) return false
        val k = this.keys
        val v = this.values
        val arr = this.controlBytes
        val outerLoopLimit = arr.size - 2
        if (outerLoopLimit >= 0) {
            var g = 0
            while (true) {
                var m: Long = arr[g]
                // skip groups whose slots are all empty
                if (((m.inv() shl 7) and m and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                    // Gives 8 for every group before the last. When g equals outerLoopLimit,
                    // 0.inv() ushr 31 is 1, so the last group checks 7 slots and the scan then
                    // ends.
                    val innerLoopLimit = 8 - ((g - outerLoopLimit).inv() ushr 31)
                    for (z in 0 until innerLoopLimit) {
                        // slot is full
                        if ((m and 0xFFL) < 128L) {
                            val vi = (g shl 3) + z
                            val key = k[vi]
                            // A null value matches only if other also holds the key with a null
                            // value, which other[key] alone cannot show.
                            if (v[vi] != null) {
                                if (v[vi] != other[key]) {
                                    return false
                                }
                            } else {
                                if (other[key] != null || !other.contains(key)) return false
                            }
                        }
                        // Brings the next slot's control byte into the low 8 bits.
                        m = m shr 8
                    }
                    if (innerLoopLimit != 8) {
                        return true
                    }
                }
                if (g == outerLoopLimit) return true
                g++
            }
        }
        return true
    }


    override fun hashCode(): Int {
        var result = 0
        val k = this.keys
        val v = this.values
        val arr = this.controlBytes
        val outerLoopLimit = arr.size - 2
        if (outerLoopLimit >= 0) {
            var g = 0
            while (true) {
                var m: Long = arr[g]
                // skip groups whose slots are all empty
                if (((m.inv() shl 7) and m and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                    val innerLoopLimit = 8 - ((g - outerLoopLimit).inv() ushr 31)
                    for (z in 0 until innerLoopLimit) {
                        if ((m and 0xFFL) < 128L) {  // slot is full
                            val vi = (g shl 3) + z
                            // Summing makes the result independent of slot order, so equal maps
                            // filled in different orders hash alike; a null value adds 0 through
                            // Kotlin's nullable hashCode.
                            result += k[vi].hashCode() xor v[vi].hashCode()
                        }
                        m = m shr 8
                    }
                    if (innerLoopLimit != 8) {
                        return result
                    }
                }
                if (g == outerLoopLimit) return result
                g++
            }
        }

        return result
    }

    override fun toString(): String {
        // Returns before touching the arrays, so an empty map prints {} even if they were never
        // set.
        if (size == 0) {
            return "{}"
        }
        val sb = StringBuilder()
        sb.append('{')
        var index = 0


        val k = keys
        val v = values
        val arr = this.controlBytes
        val outerLoopLimit = arr.size - 2
        if (outerLoopLimit >= 0) {
            var g = 0
            while (true) {
                var m: Long = arr[g]
                // skip groups whose slots are all empty
                if (((m.inv() shl 7) and m and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                    val innerLoopLimit = 8 - ((g - outerLoopLimit).inv() ushr 31)
                    for (z in 0 until innerLoopLimit) {
                        if ((m and 0xFFL) < 128L) {  // slot is full
                            val vi = (g shl 3) + z
                            val key = k[vi]
                            val value = v[vi]

                            sb.append(key)
                            sb.append('=')
                            // A map holding itself as a value prints (this) instead of recursing
                            // into its own toString.
                            sb.append(if (value === this) "(this)" else value)
                            index++
                            if (index < size) {
                                sb.append(",").append(" ")
                            }
                        }
                        m = m shr 8
                    }
                    if (innerLoopLimit != 8) {
                        break
                    }
                }
                if (g == outerLoopLimit) break
                g++
            }
        }

        sb.append('}')
        return sb.toString()
    }
}
