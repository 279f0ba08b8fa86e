package app.core

import kotlin.jvm.internal.Ref

internal class FlagCollectingLambda(flow: SharedStreamImpl) {
    private val flow: SharedStream = flow

    suspend operator fun invoke(collector: StreamCollector) {
        // A new flag for each collection, starting false, so separate collections never share its
        // state.
        val flag = Ref.BooleanRef()
        flow.collect(FlagCollector(flag, collector))
    }
}
