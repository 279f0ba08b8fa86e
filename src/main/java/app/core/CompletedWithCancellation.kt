/*
 * Pairs a result with a callback that receives a Throwable cause.
 */
package app.core

data class CompletedWithCancellation(
  val result: Any?,
  val onCancellation: (
        cause: Throwable
        )
      -> Unit
)
