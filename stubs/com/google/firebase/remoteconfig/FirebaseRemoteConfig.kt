// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config):
// values live in memory. setDefaultsAsync replaces the in-app defaults, the getters read them as
// the real SDK reads its string values (missing: 0, "" or false); there is no server, so
// fetchAndActivate completes with nothing new activated (false).
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseRemoteConfig private constructor() {
    @Volatile
    private var defaults: Map<String, String> = emptyMap()

    @Volatile
    private var configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder().build()

    /**
     * Settings are stored but never read here, while the real SDK uses this interval to limit
     * fetches.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        configSettings = settings
        return done<Void>(null)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults = defaults.mapValues { (_, v) -> v.toString() }
        return done<Void>(null)
    }

    fun fetchAndActivate(): Task<Boolean> = done(false)

    fun getString(key: String): String = defaults[key] ?: ""

    fun getLong(key: String): Long = defaults[key]?.trim()?.toLongOrNull() ?: 0L

    /**
     * Only "true", in any case, counts here, while the real SDK also takes values such as 1, yes
     * or on.
     */
    fun getBoolean(key: String): Boolean = defaults[key]?.trim().equals("true", ignoreCase = true)

    private fun <T> done(value: T?): Task<T> = TaskCompletionSource<T>().apply { setResult(value) }.task

    companion object {
        internal val instance = FirebaseRemoteConfig()
    }
}
