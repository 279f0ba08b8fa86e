/*
 * Wraps android.util.Log behind one shared instance and builds the prefixed tags that classes
 * create once, at initialization.
 */
package app.core

import android.util.Log

/** The work manager's logger; tags carry the "WM-" prefix. */
class WorkLogger private constructor() {
    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }

    companion object {
        /**
         * With "WM-" taking 3 characters, a tag keeps at most 20. For example, "WrkDbPathHelper"
         * (15) passes whole as "WM-WrkDbPathHelper".
         */
        private const val MAX_TAG_LENGTH = 23
        private const val PREFIX = "WM-"
        /**
         * Created with the companion, so get() always returns this same object.
         */
        private val instance = WorkLogger()

        @JvmStatic
        fun get(): WorkLogger = instance

        /** "WM-" plus the tag, cut so the whole stays within Android's 23-character limit. */
        @JvmStatic
        fun tagWithPrefix(tag: String): String =
            PREFIX + tag.take(MAX_TAG_LENGTH - PREFIX.length)
    }
}
