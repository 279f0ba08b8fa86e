package app.core

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector wrapper that records any exception thrown by the delegate before rethrowing it.
 */
class TrackingCollector(
    val delegate: FlowCollector<Any?>,
    val failure: Ref.ObjectRef<Throwable?>
) : FlowCollector<Any?> {
    
    override suspend fun emit(value: Any?) {
        try {
            delegate.emit(value)
        } catch (t: Throwable) {
            // The failure is stored before rethrowing, so the owner can inspect it after the
            // exception unwinds.
            failure.element = t
            throw t
        }
    }
}
