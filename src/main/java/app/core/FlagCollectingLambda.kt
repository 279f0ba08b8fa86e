/*
 * Collects the wrapped shared flow through a FlagCollector built from a fresh boolean ref and the
 * given collector.
 */
package app.core

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

internal class FlagCollectingLambda(flow: MutableSharedFlow<Any?>) {
    private val flow: SharedFlow<Any?> = flow

    suspend operator fun invoke(collector: FlowCollector<Any?>) {
        // A new ref on each call keeps separate collections from sharing flag state.
        val flag = Ref.BooleanRef()
        flow.collect(FlagCollector(flag, collector))
    }
}
