/*
 * Keeps the sign-in state in a StateFlow and offers two suspending entry points. execute(session)
 * goes through process, which writes the session or IdleState, yields, and answers the state seen
 * afterwards. execute(continuation) waits for the first non-idle state. Both frame-passing
 * functions read the sign bit of a continuation's label to tell a resumed frame from a fresh call.
 * The collector classes build filtering steps: dropping leading values, matching by equality,
 * forwarding, or failing at once.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.yield

/** A signed-in session; while one is held it is the [AuthFlow]'s state. */
class AuthSession(val userId: String)

/** The state of an [AuthFlow] with no session. */
object IdleState

/** Posted when a collector finds the flow in [state]. */
class StateChangedEvent(val state: Any)

/**
 * The sign-in flow: its [state] is [IdleState] or the current [AuthSession], and [events] holds
 * what was posted about it.
 */
class AuthFlow {
    /**
     * A StateFlow ignores a value equal to the current one, so setting an equal session emits
     * nothing new.
     */
    val state = MutableStateFlow<Any>(IdleState)
    val events = Events()

    class Events {
        // With unlimited capacity, trySend succeeds without suspending unless the channel is
        // closed, in which case post drops the event.
        val posted = Channel<Any>(Channel.UNLIMITED)

        fun post(event: Any) {
            posted.trySend(event)
        }
    }

    /** Signs in with [session] (null signs out) and answers the new state. */
    suspend fun execute(session: AuthSession?): Any? =
        suspendCoroutineUninterceptedOrReturn { process(this, session, it) }

    /**
     * Waits for a session, in frame-passing form: answers the first non-idle state or
     * COROUTINE_SUSPENDED; a resumed AuthFlowExecuteContinuation (sign bit set) carries the state.
     */
    fun execute(continuation: Continuation<Any?>): Any? {
        // A set sign bit means invokeSuspend re-entered with the awaited state; the bit is
        // cleared, and the stored result is returned or its failure thrown.
        if (continuation is AuthFlowExecuteContinuation && continuation.label and Int.MIN_VALUE != 0) {
            continuation.label -= Int.MIN_VALUE
            return continuation.result.getOrThrow()
        }
        // first suspends until state is not IdleState; if a session is already held, it returns
        // that session at once without suspending.
        val body: suspend () -> Any? = { state.first { it !is IdleState } }
        return body.startCoroutineUninterceptedOrReturn(AuthFlowExecuteContinuation(this, continuation))
    }

    companion object {
        /**
         * Makes [session] (or IdleState for null) the flow's state and lets collectors see it, in
         * frame-passing form; a resumed SuspendContinuation (sign bit set) carries the new state.
         */
        @JvmStatic
        fun process(flow: AuthFlow, session: AuthSession?, continuation: Continuation<Any?>): Any? {
            // Same resume test as execute; the stored raw result is rewrapped in Result so that a
            // stored failure is rethrown.
            if (continuation is SuspendContinuation && continuation.label and Int.MIN_VALUE != 0) {
                continuation.label -= Int.MIN_VALUE
                return Result<Any?>(continuation.result).getOrThrow()
            }
            val frame = SuspendContinuation(flow, continuation)
            frame.savedFlow = flow
            frame.savedSession = session
            // Null maps to IdleState. yield lets collectors run before the value is read back, so
            // the answer is whatever state holds after them.
            val body: suspend () -> Any? = {
                flow.state.value = session ?: IdleState
                yield()
                flow.state.value
            }
            return body.startCoroutineUninterceptedOrReturn(frame)
        }
    }
}

/** The view model of the sign-in screen, signing in through [signInUseCase]. */
class SignInViewModel(val signInUseCase: AuthFlow)

/** Stops a flow at once with [error]. */
class FailedCollector(@JvmField val error: Throwable) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        throw error
    }
}

/** Passes every value on to [sink]. */
class CollectorAdapter(private val sink: FlowCollector<Any>, private val kind: Int) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        sink.emit(value)
    }
}

/** Matches values equal to [initial]. */
class StatePredicate(private val initial: Any, continuation: Continuation<*>?) : suspend (Any) -> Boolean {
    override suspend fun invoke(value: Any): Boolean = value == initial
}

/** Drops values while [predicate] holds, then passes on every value ([matched] marks the switch). */
class DropWhileCollector(
    private val matched: Ref.BooleanRef,
    private val downstream: FlowCollector<Any>,
    private val predicate: suspend (Any) -> Boolean
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        // Once matched is set it stays set, and the predicate is no longer called. With a
        // predicate matching IdleState, the values Idle, Idle, S, Idle reach downstream as S,
        // Idle.
        if (matched.element) {
            downstream.emit(value)
        } else if (!predicate(value)) {
            matched.element = true
            downstream.emit(value)
        }
    }
}
