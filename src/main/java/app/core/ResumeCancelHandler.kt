/*
 * Cancels a CancellableContinuationImpl with a cause derived from its parent job. For a reusable
 * continuation, it first settles the dispatched wrapper's shared state slot by compare-and-set. A
 * CLAIMED marker is replaced by the cause and the method returns without cancelling. An existing
 * Throwable also returns at once. Any other value is cleared to null before the cancel.
 */
package app.core

class ResumeCancelHandler(@JvmField val continuation: CancellableContinuationImpl<*>) : CancelNode() {

    override fun handleCancellation(cause: Throwable?) {
        val parent = this.parentJob()
        val cancellationCause = continuation.cancellationCause(parent)
        if (continuation.isReusable()) {
            val dispatched = continuation.delegate as DispatchedWrapper<*>
            val updater = DispatchedWrapper.STATE_UPDATER
            loop@ while (true) {
                val current = updater.get(dispatched)
                val claimed = DispatchedMarkers.CLAIMED
                if (current == claimed) {
                    // hand the cause to the claimed continuation, which cancels later
                    do {
                        if (updater.compareAndSet(dispatched, claimed, cancellationCause)) {
                            return
                        }
                    } while (updater.get(dispatched) === claimed)
                    continue
                }
                if (current is Throwable) {
                    return
                }
                do {
                    if (updater.compareAndSet(dispatched, current, null)) {
                        break@loop
                    }
                } while (updater.get(dispatched) === current)
            }
        }
        continuation.cancel(cancellationCause)
        // Only non-reusable continuations are detached from their parent after cancelling.
        if (!continuation.isReusable()) continuation.detachChild()
    }

    override fun invoke(cause: Throwable?) {
        handleCancellation(cause)
    }
}
