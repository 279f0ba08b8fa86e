/*
 * Lets a channel flow over upstream skip its channel when it can. With capacity -3, doCollect runs
 * in the collector's own coroutine if the context is unchanged or keeps the caller's dispatcher.
 * Every other case falls back to BufferedFlow's channel, where produceImpl feeds doCollect into
 * the producer.
 */
package app.core

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.newCoroutineContext

abstract class ChannelFlowOperator(
    @JvmField val upstream: Flow<Any?>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: Int
) : BufferedFlow(context, capacity, onBufferOverflow) {

    @OptIn(InternalCoroutinesApi::class)
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Solo con capacidad -3 se intenta recolectar sin canal intermedio
        if (!(capacity == -3)) {
            super.collect(collector)
            return
        }
        // The caller's context, merged below with this flow's own context.
        val ctx = coroutineContext
        val hasCopyableElements = context.fold(
            false,
            BooleanFoldOperation
        )
        // The fold result picks between a plain plus and newCoroutineContext.
        val newCoroutineContext = if (!hasCopyableElements) {
            // For keys present in both, the elements of this flow's context replace the caller's.
            ctx.plus(context)
        } else {
            ctx.newCoroutineContext(context)
        }

        // If the context is unchanged, the collector runs directly in the caller's coroutine with
        // no intermediate channel.
        if (newCoroutineContext == ctx) {
            doCollect(collector)
            return
        } else if (newCoroutineContext[ContinuationInterceptor] == ctx[ContinuationInterceptor]) {
            // Mismo despachador: se cambia de contexto sin despachar
            val fuseDownstreamCollector =
                if (collector is SendingCollector || collector is NopCollector) {
                    // These two do not depend on the collector's context, so they are passed on
                    // unwrapped; any other collector is wrapped so that its emit runs back in the
                    // caller's context.
                    collector
                } else {
                    UndispatchedContextCollector(collector, coroutineContext)
                }

            // Thread elements are counted for the merged context, which doCollect then runs in on
            // this thread.
            runInContextUndispatched(
                newCoroutineContext,
                fuseDownstreamCollector,
                newCoroutineContext.countThreadElements()
            ) { doCollect(it) }
            return
        }

        // A different interceptor needs the buffered channel path.
        super.collect(collector)
    }

    override suspend fun produceImpl(scope: ProducerScope<Any?>) {
        // The producer scope is wrapped so that doCollect emits into it.
        val wrappedScope = SendingCollector(scope)
        doCollect(wrappedScope)
    }

    abstract suspend fun doCollect(
        collector: FlowCollector<Any?>
    )

    /**
     * Prints as the upstream followed by the buffer settings, like upstream -> Name[context=...,
     * capacity=-3, onBufferOverflow=SUSPEND].
     */
    override fun toString(): String {
        return "$upstream -> ${super.toString()}"
    }
}
