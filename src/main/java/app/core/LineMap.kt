package app.core

/** Start offsets of the lines of a text, ascending; binarySearchIndex finds the line of an offset. */
class LineMap(@JvmField val lineStarts: IntArray)
