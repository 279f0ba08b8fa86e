/*
 * Supplies the context and the factory that the app's background coroutine scopes are built from;
 * create wraps the given context in a CoroutineScope.
 */
package app.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/** The contexts the app's background scopes are made from. */
object CoroutineScopes {
    /** Blocking input/output: network and disk. */
    val io: CoroutineContext get() = Dispatchers.IO
}

object CoroutineScopeFactory {
    /** A scope on [context], with its own job unless [context] has one. */
    @JvmStatic
    fun create(context: CoroutineContext): CoroutineScope = CoroutineScope(context)
}
