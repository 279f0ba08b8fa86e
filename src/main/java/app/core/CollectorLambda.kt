package app.core

/**
 * Each call forwards to collect and suspends for as long as collect does.
 */
internal fun EventCollector.asCollector(): suspend (Event) -> Unit = { event ->
    collect(event)
}
