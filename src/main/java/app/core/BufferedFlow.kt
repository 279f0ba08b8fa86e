/*
 * Gives subclasses a flow that runs produceImpl in a channelFlow, buffered with the stored
 * capacity and overflow policy, moved to context, and then collected downstream. The small
 * collectors and helpers serve the fused path in ChannelFlowOperator. SendingCollector emits into
 * a producer and NopCollector drops values. UndispatchedContextCollector and
 * runInContextUndispatched emit in another context on the caller's thread. BooleanFoldOperation
 * tests a context for copyable elements.
 */
package app.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CopyableThreadContextElement
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOn

/**
 * A flow whose values are produced in [context] into a channel of [capacity] (-3: the default
 * buffer) with the [onBufferOverflow] policy (a BufferOverflow ordinal), and collected from it.
 */
abstract class BufferedFlow(
    @JvmField val context: CoroutineContext,
    @JvmField val capacity: Int,
    @JvmField val onBufferOverflow: Int
) : Flow<Any?> {

    abstract suspend fun produceImpl(scope: ProducerScope<Any?>)

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // buffer and flowOn fuse into the channelFlow's own channel, so one channel carries values
        // from the producer in context to the collector. The overflow ordinal indexes
        // BufferOverflow: 0 SUSPEND, 1 DROP_OLDEST, 2 DROP_LATEST.
        val produced = channelFlow<Any?> { produceImpl(this) }
            .buffer(if (capacity == -3) Channel.BUFFERED else capacity, BufferOverflow.values()[onBufferOverflow])
            .flowOn(context)
        collector.emitAll(produced)
    }

    override fun toString(): String =
        "${javaClass.simpleName}[context=$context, capacity=$capacity, onBufferOverflow=${BufferOverflow.values()[onBufferOverflow]}]"
}

/** Emits into a producer's channel. */
class SendingCollector(private val channel: ProducerScope<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        channel.send(value)
    }
}

/** A collector that drops every value. */
object NopCollector : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {}
}

/** Emits to [downstream] in [emitContext], the collector's own context, without dispatching. */
class UndispatchedContextCollector(
    private val downstream: FlowCollector<Any?>,
    private val emitContext: CoroutineContext
) : FlowCollector<Any?> {
    /**
     * Counted once here so that each emit does not fold the context again.
     */
    private val countOrElement = emitContext.countThreadElements()

    override suspend fun emit(value: Any?) {
        runInContextUndispatched(emitContext, value, countOrElement) { downstream.emit(it) }
    }
}

/** True once any element is copyable (so contexts must be merged with newCoroutineContext). */
object BooleanFoldOperation : (Boolean, CoroutineContext.Element) -> Boolean {
    /**
     * Once true, the result stays true; folding [Job, copyable element, dispatcher] from false
     * gives false, true, true.
     */
    override fun invoke(result: Boolean, element: CoroutineContext.Element): Boolean =
        result || element is CopyableThreadContextElement<*>
}

/** Runs [block] on [value] in [newContext] (its thread elements set) in the caller's thread. */
suspend fun <V, T> runInContextUndispatched(
    newContext: CoroutineContext,
    value: V,
    countOrElement: Any,
    block: suspend (V) -> T
): T = suspendCoroutineUninterceptedOrReturn { uCont ->
    val oldState = newContext.updateThreadContext(countOrElement)
    // The thread context is restored as soon as block returns, first suspends or throws, since
    // startCoroutineUninterceptedOrReturn returns at the first suspension.
    try {
        block.startCoroutineUninterceptedOrReturn(value, Continuation(newContext) { uCont.resumeWith(it) })
    } finally {
        restoreThreadContext(newContext, oldState)
    }
}
