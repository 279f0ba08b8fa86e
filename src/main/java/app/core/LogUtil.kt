/*
 * Logs prefix plus message as one error line; a null message prints as "null".
 */
package app.core

import android.util.Log

object LogUtil {
    /** Logs [prefix] followed by [message] as an error under [tag]. */
    fun logError(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }
}
