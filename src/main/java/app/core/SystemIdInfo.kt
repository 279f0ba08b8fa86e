/*
 * Pairs a work spec id and its generation with a system id.
 */
package app.core

internal data class SystemIdInfo(
    val workSpecId: String,
    val generation: Int,
    val systemId: Int,
)
