/*
 * Checks each emission against the context the flow is collected in, and forwards the value
 * downstream only when the check passes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.core

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes values to [downstream] only when they are emitted in the context the flow is collected
 * in ([collectContext]); an emission from another coroutine or context throws.
 */
class CheckedFlowCollector(
    private val downstream: FlowCollector<Any?>,
    @JvmField val collectContext: CoroutineContext
) : FlowCollector<Any?> {
    /**
     * Counts the elements of the collect context once; the fold over each emission's context must
     * reach this same number.
     */
    private val collectContextSize = collectContext.fold(0) { count, _ -> count + 1 }

    override suspend fun emit(value: Any?) {
        val emitContext = currentCoroutineContext()
        if (emitContext.fold(0, ConcurrentEmissionCheck(this)) != collectContextSize) {
            throw IllegalStateException(
                "Flow invariant is violated: flow was collected in $collectContext, but emission happened in $emitContext."
            )
        }
        downstream.emit(value)
    }
}
