/*
 * Implements the read-side operations of an open-addressing hash set. Its metadata lives in
 * controlBytes, eight one-byte slot markers per Long, parallel to the element array slots. A
 * marker with its high bit clear means the slot holds an element. contains compares 7 hash bits
 * against a whole group of markers at once and confirms each candidate with ==. equals, hashCode
 * and toString share one scan over the marker words that visits only full slots. Because slots and
 * controlBytes are lateinit, both must be set before any call.
 */
package app.core

private const val MASK_HIGH = -0x7F7F7F7F7F7F7F80L

abstract class ObjectHashSet {
    var size = 0;
    lateinit var slots: Array<Any?>;
    lateinit var controlBytes: LongArray;
    /**
     * Slot indices are wrapped by ANDing with this value, both for the probe start and for each
     * step.
     */
    var capacityMask = 0;

    // Open-addressing probe over groups of 8 control bytes.
    operator fun contains(element: Any?): Boolean {
        // The multiply and the xor-shift spread the hash bits; the low 7 bits become the marker to
        // match and the remaining bits pick the starting slot, with null hashing as 0.
        val h = (element?.hashCode() ?: 0) * -862048943;
        val h2 = h xor (h shl 16);
        val controlValue = h2 and 0x7F;
        val localMask = capacityMask;
        var currentIndex = (h2 ushr 7) and localMask;
        val localControlBytes = controlBytes;
        val localSlots = slots;
        var offset = 0;
        while (true) {
            val wordIndex = currentIndex shr 3;
            val bitOffset = (currentIndex and 7) shl 3;
            val rawLow = localControlBytes[wordIndex] ushr bitOffset;
            val rawHigh = localControlBytes[wordIndex + 1] shl (64 - bitOffset);
            // mask is 0 when bitOffset is 0 and all ones otherwise, because a shift by 64 acts as
            // a shift by 0 and would OR in the whole next word.
            val mask = -bitOffset.toLong() shr 63;
            val controlWord = (rawHigh and mask) or rawLow;
            val pattern = controlValue.toLong() * 0x0101_0101_0101_0101L;
            val diff = pattern xor controlWord;
            // A byte-wise zero test on the xor sets the high bit of each byte whose marker equals
            // controlValue; the slot comparison below rejects any false hits.
            var matchBits = diff.inv() and (diff - 0x0101_0101_0101_0101L) and MASK_HIGH;
            while (true) {
                if (matchBits != 0L) {
                    val indexInWord = matchBits.countTrailingZeroBits() shr 3;
                    val candidateIndex = (indexInWord + currentIndex) and localMask;
                    if (localSlots[candidateIndex] == element) {
                        return true;
                    }
                    matchBits = matchBits and (matchBits - 1);
                    continue;
                }
                // An empty slot in the group ends the probe.
                if ((controlWord and (controlWord.inv() shl 6) and MASK_HIGH) != 0L) {
                    return false;
                }
                // Steps grow by 8 each round, so a start of 5 goes on to 13, 29 and 53 before
                // masking.
                offset += 8;
                currentIndex = (currentIndex + offset) and localMask;
                break;
            }
        }
    }

    val isEmpty: Boolean
        get() = size == 0;

    val isNotEmpty: Boolean
        get() = size != 0;

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true;
        }
        if (other !is ObjectHashSet) {
            return false;
        }
        if (other.size != size) {
            return false;
        }
        val localSlots = slots;
        val localControlBytes = controlBytes;
        // Words 0 through size - 2 are scanned. On the last word valuableSlots is 7, because bit
        // is 0 there and bit.inv() ushr 31 gives 1; earlier words have a negative bit and read all
        // 8 slots.
        val controlCount = localControlBytes.size - 2;
        if (controlCount >= 0) {
            var i = 0;
            while (true) {
                var word = localControlBytes[i];
                val emptyOrDeleted = (word.inv() shl 7) and word;
                // A whole word is skipped when every byte has its high bit set and bit 0 clear,
                // which leaves no full slot in it.
                if ((emptyOrDeleted and MASK_HIGH) != MASK_HIGH) {
                    val bit = i - controlCount;
                    val valuableSlots = 8 - (bit.inv() ushr 31);
                    var slotIndex = 0;
                    while (slotIndex < valuableSlots) {
                        // Sets are equal when sizes match and every element of this is found in
                        // other, whatever the iteration order.
                        if (word and 0xFFL < 128 && !other.contains(localSlots[(i shl 3) + slotIndex])) {
                            return false;
                        }
                        slotIndex = slotIndex + 1;
                        word = word shr 8;
                    }
                    if (valuableSlots != 8) {
                        return true;
                    }
                }
                if (i == controlCount) {
                    return true;
                }
                i = i + 1;
            }
        } else {
            return true;
        }
    }

    override fun hashCode(): Int {
        var hash = 0;
        val localSlots = slots;
        val localControlBytes = controlBytes;
        val controlCount = localControlBytes.size - 2;
        if (controlCount >= 0) {
            var i = 0;
            while (true) {
                var word = localControlBytes[i];
                val emptyOrDeleted = (word.inv() shl 7) and word;
                if ((emptyOrDeleted and MASK_HIGH) != MASK_HIGH) {
                    val bit = i - controlCount;
                    val valuableSlots = 8 - (bit.inv() ushr 31);
                    var slotIndex = 0;
                    while (slotIndex < valuableSlots) {
                        if (word and 0xFFL < 128) {
                            // Summing element hashes makes the result independent of slot order,
                            // so equal sets built in different orders hash the same; null adds 0.
                            hash += localSlots[(i shl 3) + slotIndex]?.hashCode() ?: 0;
                        }
                        slotIndex = slotIndex + 1;
                        word = word shr 8;
                    }
                    if (valuableSlots != 8) {
                        return hash;
                    }
                }
                if (i == controlCount) {
                    return hash;
                }
                i = i + 1;
            }
        } else {
            return hash;
        }
    }

    override fun toString(): String {
        val transform = ElementFormatter(this, 3);
        // Produces "[a, b, c]" with each element passed through ElementFormatter; an empty set
        // gives "[]".
        val builder = StringBuilder();
        builder.append("[");
        var value = 0;
        val localSlots = slots;
        val localControlBytes = controlBytes;
        val controlCount = localControlBytes.size - 2;
        if (controlCount >= 0) {
            var i = 0;
            while (true) {
                var word = localControlBytes[i];
                val emptyOrDeleted = (word.inv() shl 7) and word;
                if ((emptyOrDeleted and MASK_HIGH) != MASK_HIGH) {
                    val bit = i - controlCount;
                    val valuableSlots = 8 - (bit.inv() ushr 31);
                    var slotIndex = 0;
                    while (slotIndex < valuableSlots) {
                        if (word and 0xFFL < 128) {
                            val item = localSlots[(i shl 3) + slotIndex];
                            if (value == -1) {
                                builder.append("...");
                                return builder.toString();
                            }
                            if (value != 0) {
                                builder.append(", ");
                            }
                            builder.append(transform.invoke(item) as CharSequence);
                            value = value + 1;
                        }
                        slotIndex = slotIndex + 1;
                        word = word shr 8;
                    }
                    if (valuableSlots != 8) {
                        break;
                    }
                }
                if (i == controlCount) {
                    break;
                }
                i = i + 1;
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
