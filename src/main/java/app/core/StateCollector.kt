/*
 * A flow body that reads the host's current state and posts a StateChangedEvent for it unless the
 * state is IdleState. It then collects host.state through a DropWhileCollector, which uses a
 * StatePredicate built from that initial value before forwarding to the sink.
 */
package app.core

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class StateCollector(
    private val host: AuthFlow
) : suspend (FlowCollector<Any>) -> Unit {

    override suspend fun invoke(sink: FlowCollector<Any>) {
        val initial = host.state.value
        if (initial !is IdleState) {
            host.events.post(StateChangedEvent(initial))
        }
        val predicate = StatePredicate(initial, null)

        // A FailedCollector sink rethrows its stored error before any collection starts.
        if (sink is FailedCollector) {
            throw sink.error
        }
        val forwarder = CollectorAdapter(sink, 1)
        val matched = Ref.BooleanRef()
        host.state.collect(DropWhileCollector(matched, forwarder, predicate))
    }
}
