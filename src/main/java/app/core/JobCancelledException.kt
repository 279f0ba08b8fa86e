/*
 * A cancellation exception that carries the cancelled Job, links an optional cause, and compares
 * equal by message, job and cause.
 */
package app.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

public class JobCancelledException(
    message: String,
    cause: Throwable?,
    @Transient public val job: Job,
) : CancellationException(message) {

    init {
        if (cause != null) {
            initCause(cause)
        }
    }

    /**
     * Skips capturing the stack and leaves an empty trace, so building this exception costs
     * little.
     */
    public override fun fillInStackTrace(): Throwable {
        setStackTrace(emptyArray())
        return this
    }

    override fun equals(other: Any?): Boolean =
        other === this ||
            other is JobCancelledException &&
            other.message == message &&
            other.job == job &&
            other.cause == cause

    /**
     * The !! holds because the constructor always passes a non-null message to the superclass.
     */
    public override fun hashCode(): Int =
        ((message!!.hashCode() * 31 + job.hashCode()) * 31 + (cause?.hashCode() ?: 0))

    public override fun toString(): String = super.toString() + "; job=" + job
}
