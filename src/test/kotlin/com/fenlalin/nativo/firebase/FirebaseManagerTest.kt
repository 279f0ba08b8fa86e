/*
 * Exercises FirebaseManager's trip upload and its update check against Firestore and Remote
 * Config. initialize runs before each test with the application, and the update test runs it again
 * after changing the installed version code. The update status follows the Remote Config defaults
 * for minimum and latest version codes. Those defaults persist across tests, so the test restores
 * the app's own set when it ends.
 */
package com.fenlalin.nativo.firebase

import app.core.TripData
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseManagerTest {

    @Before
    fun initialize() {
        FirebaseManager.initialize(RuntimeEnvironment.getApplication())
    }

    @Test
    fun saveTripDataWritesTheTripUnderDateInstallAndTime() {
        val trip = TripData("2024-05-01", "14:30:00", "Lima", 14, 4, 31.5, 1.8, 12.4, 38.0)

        val document = runBlocking {
            assertTrue(FirebaseManager.saveTripData(trip))
            Firebase.firestore.collection("trips")
                .document("2024-05-01_${FirebaseManager.installId}_14:30:00")
                .get().await()
        }

        assertEquals(trip.toMap(), document.data)
    }

    @Test
    fun checkForUpdateComparesThisBuildWithTheRemoteVersionCodes() {
        // With minimum and latest both 1, the installed build needs nothing.
        assertEquals(UpdateStatus.UP_TO_DATE, FirebaseManager.checkForUpdate())
        val remoteConfig = Firebase.remoteConfig
        try {
            remoteConfig.setDefaultsAsync(mapOf("min_version_code" to 1, "latest_version_code" to 3))
            // Latest 3 is above the installed build but minimum 1 is not, so an update is offered,
            // not forced.
            assertEquals(UpdateStatus.AVAILABLE, FirebaseManager.checkForUpdate())
            remoteConfig.setDefaultsAsync(mapOf("min_version_code" to 3, "latest_version_code" to 5))
            // Minimum 3 is above the installed build, so the update is required.
            assertEquals(UpdateStatus.REQUIRED, FirebaseManager.checkForUpdate())
            // An installed build at version 5 is up to date with latest 5.
            val app = RuntimeEnvironment.getApplication()
            // Only after initialize runs again does the check use this new version code.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 5
            FirebaseManager.initialize(app)
            // Version 5 equals latest, so nothing is due even though the minimum is 3.
            assertEquals(UpdateStatus.UP_TO_DATE, FirebaseManager.checkForUpdate())
        } finally {
            // The stand-in lives as long as the test JVM: put back the app's own defaults.
            remoteConfig.setDefaultsAsync(mapOf(
                "min_version_code" to 1, "latest_version_code" to 1,
                "update_message" to "Nueva versión disponible!", "force_update" to false,
                "analytics_enabled" to true, "apk_download_url" to "", "apk_checksum" to "", "update_size_mb" to 0
            ))
        }
    }
}
