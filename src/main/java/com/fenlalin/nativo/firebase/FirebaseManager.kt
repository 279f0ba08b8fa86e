/*
 * Wraps Firebase Analytics, Firestore, Remote Config and Crashlytics in one singleton for the app.
 * initialize must run first. It records the build's version code, binds the Firebase clients, sets
 * Remote Config defaults, loads or creates a persistent install ID and starts a config fetch.
 * Until it succeeds, isInitialized stays false. In that state the Firestore writers return false,
 * the config getters return built-in fallbacks that match the Remote Config defaults, and the
 * analytics loggers do nothing. The install ID keys both the installation document and the trip
 * document IDs.
 */
package com.fenlalin.nativo.firebase

import android.content.Context
import android.os.Bundle
import android.util.Log
import app.core.Installation
import app.core.TripData
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import kotlinx.coroutines.tasks.await
import java.util.UUID

object FirebaseManager {
    private const val TAG = "FirebaseManager"
    
    /**
     * Set only at the end of a try block that ran without error, so a failure partway through
     * initialize leaves every other method on its uninitialized path.
     */
    private var isInitialized = false
    
    private lateinit var analytics: FirebaseAnalytics
    private lateinit var firestore: FirebaseFirestore
    private lateinit var remoteConfig: FirebaseRemoteConfig
    private lateinit var crashlytics: FirebaseCrashlytics
    
    /**
     * Empty until initialize loads it from shared preferences or generates a random UUID. After
     * that it stays the same across launches because it is saved under "install_id".
     */
    var installId: String = ""
        private set

    /** Version code of the installed build, read from its package by initialize. */
    private var currentVersion = 0

    fun initialize(context: Context) {
        // Runs before the early return, so every call refreshes the version, even after a
        // successful first call.
        currentVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        // Later calls skip client setup, keeping the install ID and config settings from the first
        // success.
        if (isInitialized) return
        
        try {
            analytics = Firebase.analytics
            firestore = Firebase.firestore
            remoteConfig = Firebase.remoteConfig
            crashlytics = Firebase.crashlytics
            
            // Configure Remote Config
            val configSettings = remoteConfigSettings {
                minimumFetchIntervalInSeconds = 3600 // 1 hour
            }
            remoteConfig.setConfigSettingsAsync(configSettings)
            
            // Set default values
            remoteConfig.setDefaultsAsync(mapOf(
                "min_version_code" to 1,
                "latest_version_code" to 1,
                "update_message" to "Nueva versión disponible!",
                "force_update" to false,
                "analytics_enabled" to true,
                "apk_download_url" to "",
                "apk_checksum" to "",
                "update_size_mb" to 0
            ))
            
            // Generate or load install ID
            val prefs = context.getSharedPreferences("fenlalin_config", Context.MODE_PRIVATE)
            // The empty-string fallback and the null coalescing both lead into the
            // generate-and-save branch below.
            installId = prefs.getString("install_id", "") ?: ""
            
            if (installId.isEmpty()) {
                installId = UUID.randomUUID().toString()
                prefs.edit().putString("install_id", installId).apply()
            }
            
            // Crash reports are tagged with the same ID used as the Firestore installation
            // document key.
            crashlytics.setUserId(installId)
            
            // Marked initialized before the fetch is started. Getters then read whatever values
            // are active: defaults until the fetch completes and activates.
            isInitialized = true
            fetchRemoteConfig()
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing Firebase", e)
        }
    }

    private fun fetchRemoteConfig() {
        // The returned task is not awaited, so initialize does not block on the network.
        remoteConfig.fetchAndActivate()
    }

    /**
     * Writes with set, creating or replacing the installations/<installId> document. Returns false
     * when uninitialized or on any write error.
     */
    suspend fun registerInstallation(installation: Installation): Boolean {
        if (!isInitialized) return false
        return try {
            firestore.collection("installations")
                .document(installId)
                .set(installation.toMap())
                .await()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error registering installation", e)
            false
        }
    }

    suspend fun saveTripData(trip: TripData): Boolean {
        if (!isInitialized) return false
        return try {
            // Produces "<date>_<installId>_<time>". A second trip with the same date and time from
            // this install overwrites the earlier document.
            val docId = "${trip.date}_${installId}_${trip.time}"
            firestore.collection("trips")
                .document(docId)
                .set(trip.toMap())
                .await()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error saving trip data", e)
            false
        }
    }

    /**
     * Firestore update fails when the document does not exist, so registerInstallation has to
     * succeed first. Otherwise this returns false.
     */
    suspend fun updateLastActive(): Boolean {
        if (!isInitialized) return false
        return try {
            firestore.collection("installations")
                .document(installId)
                .update("lastActive", System.currentTimeMillis())
                .await()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error updating last active", e)
            false
        }
    }

    /**
     * Example: with currentVersion 5, min 3 and latest 7 the result is AVAILABLE, and with min 6
     * it is REQUIRED. If initialize never ran, currentVersion is 0 against the fallbacks of 1,
     * which gives REQUIRED.
     */
    fun checkForUpdate(): UpdateStatus {
        val minVersion = getMinimumVersion()
        val latestVersion = getLatestVersion()
        
        return when {
            currentVersion < minVersion -> UpdateStatus.REQUIRED
            currentVersion < latestVersion -> UpdateStatus.AVAILABLE
            else -> UpdateStatus.UP_TO_DATE
        }
    }
    
    /**
     * Remote Config stores numbers as longs, so these getters narrow to Int. Each fallback equals
     * the matching value passed to setDefaultsAsync.
     */
    fun getMinimumVersion(): Int =
        if (isInitialized) remoteConfig.getLong("min_version_code").toInt() else 1
    
    fun getLatestVersion(): Int =
        if (isInitialized) remoteConfig.getLong("latest_version_code").toInt() else 1
    
    fun getUpdateMessage(): String =
        if (isInitialized) remoteConfig.getString("update_message")
        else "Nueva versión disponible!"
    
    fun getApkDownloadUrl(): String =
        if (isInitialized) remoteConfig.getString("apk_download_url") else ""
    
    fun getApkChecksum(): String =
        if (isInitialized) remoteConfig.getString("apk_checksum") else ""
    
    fun getUpdateSizeMb(): Int =
        if (isInitialized) remoteConfig.getLong("update_size_mb").toInt() else 0
    
    fun isUpdateForced(): Boolean =
        if (isInitialized) remoteConfig.getBoolean("force_update") else false

    /**
     * Defaults to true, so analytics stays on unless Remote Config turns it off.
     */
    private fun isAnalyticsEnabled(): Boolean =
        if (isInitialized) remoteConfig.getBoolean("analytics_enabled") else true

    fun logTripCalculated(tripData: TripData) {
        // Every logger checks both flags first. isAnalyticsEnabled would return true when
        // uninitialized, but the isInitialized check keeps analytics from being touched before it
        // is assigned.
        if (!isInitialized || !isAnalyticsEnabled()) return
        
        val bundle = Bundle().apply {
            putDouble("price_per_km", tripData.pricePerKm)
            putDouble("earnings_per_hour", tripData.earningsPerHour)
            putDouble("net_profit", tripData.netProfit)
            putDouble("profit_percent", tripData.profitPercent)
            putString("city", tripData.city)
            putInt("hour_of_day", tripData.hourOfDay)
            putInt("day_of_week", tripData.dayOfWeek)
        }
        analytics.logEvent("trip_calculated", bundle)
    }

    fun logSettingsChanged(settingName: String, newValue: String) {
        if (!isInitialized || !isAnalyticsEnabled()) return
        
        val bundle = Bundle().apply {
            putString("setting_name", settingName)
            putString("new_value", newValue)
        }
        analytics.logEvent("settings_changed", bundle)
    }

    fun logWidgetShown(position: String, autoHideEnabled: Boolean) {
        if (!isInitialized || !isAnalyticsEnabled()) return
        
        val bundle = Bundle().apply {
            putString("position", position)
            putBoolean("auto_hide", autoHideEnabled)
        }
        analytics.logEvent("widget_shown", bundle)
    }

    fun logUserEngagement(action: String, parameters: Map<String, String> = emptyMap()) {
        if (!isInitialized || !isAnalyticsEnabled()) return
        
        val bundle = Bundle().apply {
            putString("action", action)
            // Entries are added after "action", so a parameter with key "action" replaces the
            // action value.
            parameters.forEach { (key, value) -> putString(key, value) }
        }
        analytics.logEvent("user_engagement", bundle)
    }
}
