/*
 * Builds a GrowableIntList sized to the varargs and copies them in at the list's current end, then
 * advances size; an index outside 0..size throws IndexOutOfBoundsException.
 */
package app.core

val initialCapacity = 0

public fun intListOf(vararg elements: Int): GrowableIntList {
    val list = GrowableIntList(elements.size)
    val index = list.size
    if (0 <= index) {
        val currentSize = list.size
        if (index <= currentSize) {
            // With no arguments, the list is returned without its storage being touched.
            if (elements.isNotEmpty()) {
                list.ensureCapacity(currentSize + elements.size)
                val content = list.values
                if (index != list.size) {
                    content.copyInto(content, index + elements.size, index, list.size)
                }
                elements.copyInto(content, index)
                list.size += elements.size
            }
            return list
        }
    }
    throw IndexOutOfBoundsException("Index " + index + " must be in 0.." + list.size)
}
