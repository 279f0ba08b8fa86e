/*
 * Defines a unique marker object that link fields can hold to mean the list is closed.
 */
package app.core

/** Marker values stored in LinkedNode links. */
object NodeSentinels {
    /** Stored in a node's next link once the list is closed after it; getNext() reads it as null. */
    @JvmField
    val CLOSED: Any = object : Any() {
        override fun toString() = "CLOSED"
    }
}
