/*
 * Small integer helpers that map state numbers to indexes, build prefixed messages, and count an
 * int's size in varint bytes and decimal characters.
 */
package app.core

/** Shared pieces of ViewHelpers' state and message code. */
object Outlines {
    /**
     * View states are numbered from 1 (1 removed, 2 visible, 3 gone, 4 invisible); this gives the
     * 0-based index of [state].
     */
    fun ordinalOf(state: Int): Int = state - 1

    /** [prefix] followed by [value] in decimal, e.g. "Unknown visibility 5". */
    fun appendInt(value: Int, prefix: String): String = prefix + value
}

object IntSizes {
    /** Bytes [value] takes as an unsigned base-128 varint: 1 to 5. */
    fun sizeOf(value: Int): Int {
        // Example: for 300, 300 ushr 7 is 2, so size becomes 2; 2 ushr 7 is 0, so the result is 2.
        // A negative value has its top bit set and takes five steps, giving 5.
        var size = 1
        var rest = value ushr 7
        while (rest != 0) {
            size++
            rest = rest ushr 7
        }
        return size
    }
}

object IntLengths {
    /** Characters of [value] in decimal, minus sign included. */
    fun lengthOf(value: Int): Int = value.toString().length
}
