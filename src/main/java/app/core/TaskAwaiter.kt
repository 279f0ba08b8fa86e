/*
 * Reads the stored device id for subscription checks and offers a suspending yield.
 */
package app.core

import android.content.Context

/** Hands out the device token the subscription checks send, and lets a collector yield between values. */
object TaskAwaiter {
    /** The device id stored at activation (SubscriptionPrefs "device_id"). */
    class DeviceToken(val context: Context) {
        /**
         * A missing id, or a stored null, gives an empty string.
         */
        fun token(): String = SubscriptionPrefs.prefs.getString("device_id", "") ?: ""
    }

    fun awaitToken(context: Context): DeviceToken = DeviceToken(context)

    /** Gives other coroutines on the same dispatcher a turn. */
    suspend fun await() = kotlinx.coroutines.yield()
}
