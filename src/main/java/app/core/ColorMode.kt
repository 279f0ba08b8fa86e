/*
 * Lists the widget's colouring modes and the priorities a contextual trip range can take, each
 * with the Spanish label the UI shows through displayName.
 */
package app.core

/** How the widget colours a trip: by one metric, both, or by the trip's distance (contextual). */
enum class ColorMode(val displayName: String) {
    EARNINGS_ONLY("Ganancia/Hora"),
    PRICE_KM_ONLY("Precio/Km"),
    BALANCED("Balance (50/50)"),
    DUAL_INTELLIGENT("Dual Inteligente"),
    CONTEXTUAL("Contextual")
}

/** What a contextual trip range puts first; saved under its constant name ("EARNINGS", ...). */
enum class PriorityCriteria(val displayName: String) {
    EARNINGS("Ganancia"),
    PRICE_KM("Precio/Km"),
    BALANCED("Balance")
}
