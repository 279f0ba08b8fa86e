/*
 * Marks a shared boolean once any value is emitted; it is set before forwarding, so it stays true
 * even when downstream throws.
 */
package app.core

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Passes every value on to [downstream], setting [flag] once a value has come. */
class FlagCollector(private val flag: Ref.BooleanRef, private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        flag.element = true
        downstream.emit(value)
    }
}
