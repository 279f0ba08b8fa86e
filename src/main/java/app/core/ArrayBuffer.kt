package app.core

/** A buffer of a fixed [capacity]; DefaultsHolder.ZERO is the shared empty one. */
class ArrayBuffer(@JvmField val capacity: Int)
