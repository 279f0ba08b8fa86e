package app.core

/**
 * Exception wrapper that includes the callback name and original cause.
 */
class CallbackException(
    val callbackName: CallbackKind,
    override val cause: Throwable
) : RuntimeException(cause)
