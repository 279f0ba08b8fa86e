package app.core

import kotlinx.coroutines.flow.FlowCollector

/**
 * Each call forwards to emit and suspends for as long as emit does.
 */
internal fun FlowCollector<Any?>.asCollector(): suspend (Any?) -> Unit = { event ->
    emit(event)
}
