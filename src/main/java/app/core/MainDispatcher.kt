/*
 * Supplies main-thread work with its ServiceConfig, built on Dispatchers.Main, and logs a task's
 * failure with its stack trace under the caller's tag.
 */
package app.core

import android.util.Log
import kotlinx.coroutines.Dispatchers

/** The main-thread side of the app's executors. */
object MainDispatcher {
    /** Provides the [ServiceConfig] of work run on the main thread. */
    @JvmField
    val PROVIDER = ServiceConfigProvider(ServiceConfig(Dispatchers.Main))

    /** Logs [e], which a task threw, under [tag]. */
    @JvmStatic
    fun logFailure(e: Throwable, tag: String, message: String) {
        Log.e(tag, message, e)
    }
}
