package app.core

@JvmField
val initialValue: Int = 0

/**
 * Computed when this file's top-level values are first initialized.
 */
private val TAG: String = WorkLogger.tagWithPrefix("BrdcstRcvrCnstrntTrckr")
