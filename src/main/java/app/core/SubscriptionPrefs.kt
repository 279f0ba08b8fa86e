/*
 * Exposes subscription and activation state as typed properties over one SharedPreferences
 * instance. prefs must be assigned before any access, or lateinit throws.
 */
package app.core

import android.content.SharedPreferences

object SubscriptionPrefs {
    lateinit var prefs: SharedPreferences

    var hasActiveSubscription: Boolean
        get() = prefs.getBoolean("has_active_subscription", false)
        set(value) = prefs.edit().putBoolean("has_active_subscription", value).apply()

    /**
     * Timestamps read 0 when never stored, and writes use apply, so they persist asynchronously.
     */
    var lastValidation: Long
        get() = prefs.getLong("last_validation", 0)
        set(value) = prefs.edit().putLong("last_validation", value).apply()

    var subscriptionExpiresAt: Long
        get() = prefs.getLong("subscription_expires_at", 0)
        set(value) = prefs.edit().putLong("subscription_expires_at", value).apply()

    /**
     * Device id and subscription type are only written here, and no getter reads them back.
     */
    fun setDeviceId(value: String) = prefs.edit().putString("device_id", value).apply()
    fun setSubscriptionType(value: String) = prefs.edit().putString("subscription_type", value).apply()
    var isActivated: Boolean
        get() = prefs.getBoolean("is_activated", false)
        set(value) = prefs.edit().putBoolean("is_activated", value).apply()
}
