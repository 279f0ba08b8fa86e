/*
 * Formats collection elements for toString, printing the owner as "(this)" so a collection that
 * contains itself does not recurse; a null element prints "null".
 */
package app.core

/**
 * Formats one element of [owner] for its toString: the owner itself prints as "(this)" so a
 * collection that contains itself does not recurse; anything else prints its own toString.
 * [kind] is the formatter variant the caller asks for (ObjectHashSet passes 3).
 */
class ElementFormatter(private val owner: Any, private val kind: Int) : (Any?) -> CharSequence {
    override fun invoke(element: Any?): CharSequence =
        if (element === owner) "(this)" else element.toString()
}
