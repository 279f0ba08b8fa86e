/*
 * An int list that grows by copying its backing array into a larger one, keeping its elements at
 * the front.
 */
package app.core

/** Int list over a growable array: [values] holds the elements in 0 until [size]. */
class GrowableIntList(initialCapacity: Int) {
    @JvmField var values: IntArray = IntArray(initialCapacity)
    @JvmField var size: Int = 0

    /** Makes room for at least [capacity] elements, growing by half again when it must grow. */
    fun ensureCapacity(capacity: Int) {
        if (values.size < capacity) {
            // Example: capacity 10 asked to hold 11 grows to 15, while a request for 20 grows
            // straight to 20.
            values = values.copyOf(maxOf(capacity, values.size * 3 / 2))
        }
    }
}
