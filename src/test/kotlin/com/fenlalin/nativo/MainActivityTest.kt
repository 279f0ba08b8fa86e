/*
 * Checks how the main activity reacts to stored subscription state, network state, integrity
 * results, settings input and remote update offers. launch seeds the secure preferences and builds
 * the activity, so the keys decide which screen, toast or dialog appears first. online replaces
 * the active network's capabilities so connectivity checks see internet or don't. Dialogs are
 * picked from every dialog shown during the test by a title substring, and alertMessage always
 * reads the latest security alert. Some paths finish later, so tests either wait on the scene or
 * idle the main looper in a bounded loop.
 */
package com.fenlalin.nativo

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.core.ComposeContentHelper
import app.core.FunctionsClient
import app.core.IntegrityResultHandler
import app.core.IntegrityTokenCallback
import app.core.SceneTestSupport.click
import app.core.SceneTestSupport.savePng
import app.core.SceneTestSupport.scene
import app.core.SceneTestSupport.securePrefs
import app.core.SceneTestSupport.texts
import app.core.SceneTestSupport.type
import app.core.SceneTestSupport.waitFor
import app.core.SubscriptionPrefs
import app.core.TaskListenerAdapter
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val hour = 3600_000L
    /**
     * Keys of an activated, subscribed device; with them, launch goes straight past the activation
     * screen.
     */
    private val activated = arrayOf<Pair<String, Any>>("is_activated" to true, "has_active_subscription" to true, "device_id" to "dev-hash")
    /** Signed in with a stored subscription, but the device's activation flag is not set: onResume re-validates. */
    private val toValidate = arrayOf<Pair<String, Any>>("is_authenticated" to true, "has_active_subscription" to true, "device_id" to "dev-hash")

    /**
     * Preferences must be seeded before the activity is built, since its setup reads them.
     */
    private fun launch(vararg prefs: Pair<String, Any>): MainActivity {
        securePrefs(app, *prefs)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Gives the current active network a fresh capability set, with internet only when on is true.
     */
    private fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Every dialog shown so far in the test counts, including those from an earlier launch in the
     * same test, which the update test relies on.
     */
    private fun dialogs(title: String) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .filter { title in shadowOf(it).title.toString() }

    private fun alertMessage(): String = shadowOf(dialogs("Alerta de Seguridad").last()).message.toString()

    @Test
    fun notActivatedShowsActivationScreenWithTheServersRefusal() {
        // No keys at all means not activated, so the activation screen comes up first.
        val scene = scene(launch())
        assertTrue(texts(scene).toString(), waitFor(scene, "Activar Suscripci\u00f3n", 500))
        type(scene, "C\u00f3digo de activaci\u00f3n", "ABCD-EFGH-2345-6789")
        click(scene, "Activar")
        assertTrue(texts(scene).toString(), waitFor(scene, "El c\u00f3digo de activaci\u00f3n no es v\u00e1lido"))
        assertFalse(SubscriptionPrefs.isActivated)
        savePng(scene, "main_activation_refused")
    }

    @Test
    fun expiredSubscriptionClearsFlagsAndShowsExpiredScreen() {
        // The subscription expired a second ago, so launching clears both flags and shows the
        // expired screen instead of the main one.
        val activity = launch(*activated, "subscription_expires_at" to System.currentTimeMillis() - 1000)
        assertTrue(waitFor(scene(activity), "Suscripci\u00f3n Expirada", 500))
        assertFalse(SubscriptionPrefs.isActivated || SubscriptionPrefs.hasActiveSubscription)
        savePng(scene(activity), "main_expired")
    }

    @Test
    fun securityAlertListsRootSignalsAndCerrarCloses() {
        val activity = launch(*activated)
        // With an activated device the security alert appears at launch; its message names the
        // root finding and includes R7.
        assertTrue(alertMessage(), "Dispositivo con root detectado (" in alertMessage() && "R7" in alertMessage())
        // While the alert is up, no Compose content has been set.
        assertNull("no screen behind the alert", ComposeContentHelper.scene(activity))
        // The positive button, Cerrar, finishes the activity once the queued click work runs.
        dialogs("Alerta de Seguridad").last().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun integrityResultHandlerShowsMainScreenOnPassAndAlertOnFailure() {
        val activity = launch(*activated)
        // A result map with isValid true lets the activity show its settings screen.
        IntegrityResultHandler(activity, 0)(mapOf("isValid" to true, "verdict" to "MEETS_DEVICE_INTEGRITY"))
        assertTrue(waitFor(scene(activity), "Guardar Configuraci\u00f3n", 500))
        savePng(scene(activity), "main_settings")
        // A failure arrives as a throwable; the alert quotes its message, followed by the class
        // name in brackets.
        IntegrityResultHandler(activity, 0)(IllegalStateException("Play Integrity no disponible"))
        assertTrue(alertMessage(), "Play Integrity no disponible (IllegalStateException)" in alertMessage())
    }

    @Test
    fun integrityTokenIsVerifiedForTheRequestsNonce() {
        val activity = launch(*activated)
        val manager = IntegrityManagerFactory.create(activity)
        val onResult = IntegrityResultHandler(activity, 0)
        // The callback is given the same nonce as the request below, so the token from that
        // request passes and the settings screen appears.
        val onToken = TaskListenerAdapter(IntegrityTokenCallback(1, FunctionsClient(activity), onResult, "nonce-1"), 0)
        manager.requestIntegrityToken(IntegrityTokenRequest.builder().setNonce("nonce-1").build())
            .addOnSuccessListener(onToken).addOnFailureListener(TaskListenerAdapter(onResult, 1))
        assertTrue(waitFor(scene(activity), "Guardar Configuraci\u00f3n", 500))
        // A token made for another request does not carry this request's nonce, even when it is the latest.
        val other = manager.requestIntegrityToken(IntegrityTokenRequest.builder().setNonce("nonce-2").build()).result
        // Fed to the first request's listener, this token fails the nonce check and raises the
        // security alert.
        onToken.onSuccess(other)
        assertTrue(alertMessage(), "NONCE_MISMATCH" in alertMessage())
    }

    @Test
    fun saveStoresTypedSettingsWithDefaultsAndTellsTheOverlay() {
        val activity = launch(*activated)
        IntegrityResultHandler(activity, 0)(mapOf("isValid" to true))
        val scene = scene(activity)
        // Text that is not a number leaves the fuel price at its default of 290 when saved.
        type(scene, "Precio del combustible", "abc")
        type(scene, "Rendimiento", "40")
        type(scene, "Ganancia/Hora objetivo", "500")
        // "Izquierda" of "Lado del Widget" (the second one), then "Centro" of the widget card's position.
        click(scene, "Izquierda", 1)
        click(scene, "Centro")
        click(scene, "Guardar Configuraci\u00f3n")
        val saved = app.getSharedPreferences("fenlalin_config", 0)
        assertEquals(290f, saved.getFloat("fuel_price", 0f))
        assertEquals(40f, saved.getFloat("km_per_gallon", 0f))
        assertEquals(500f, saved.getFloat("target_earnings", 0f))
        // Settings not touched keep their defaults, EARNINGS_ONLY, BALANCED and font size 60, next
        // to the widget side now set to left.
        assertEquals("EARNINGS_ONLY left BALANCED 60", listOf(saved.getString("color_mode", null),
            saved.getString("widget_side", null), saved.getString("contextual_long_priority", null), saved.getInt("font_size", 0)).joinToString(" "))
        // Saving tells the overlay to reload through a REFRESH_SETTINGS service start, and logs a
        // settings_changed analytics event.
        assertEquals("REFRESH_SETTINGS", shadowOf(app).nextStartedService?.action)
        assertTrue(Firebase.analytics.events.any { it.first == "settings_changed" })
    }

    @Test
    fun invalidValidationDeactivatesAndShowsTheServersMessage() {
        online(true)
        // Signed in but not activated, and online, so the activity asks the server to validate the
        // subscription.
        launch(*toValidate)
        // The validation does not finish at launch, so the loop idles the main looper every 20 ms,
        // for at most 5 seconds, until the flag clears.
        val end = System.currentTimeMillis() + 5000
        while (SubscriptionPrefs.hasActiveSubscription && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertFalse(SubscriptionPrefs.hasActiveSubscription)
        assertEquals("No hay una suscripci\u00f3n activa para este dispositivo", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun offlineForMoreThanSixHoursAsksForAConnection() {
        online(false)
        // The last validation was 7 hours ago with no internet, past the 6-hour limit, so the
        // activity asks for a connection but keeps the subscription.
        launch(*toValidate, "last_validation" to System.currentTimeMillis() - 7 * hour)
        assertEquals("Conexi\u00f3n Requerida. Llevas m\u00e1s de 6 horas offline.", ShadowToast.getTextOfLatestToast())
        assertTrue(SubscriptionPrefs.hasActiveSubscription)
    }

    @Test
    fun availableUpdateIsOfferedOncePerDayAndQueuesTheDownload() {
        val defaults = mapOf("min_version_code" to 1, "latest_version_code" to 1, "analytics_enabled" to true, "update_size_mb" to 0)
        // A latest version of 3 is above the installed build, so an update is offered, carrying a
        // download address and a checksum.
        Firebase.remoteConfig.setDefaultsAsync(defaults + mapOf("latest_version_code" to 3,
            "apk_download_url" to "https://updates.example.com/fenlalin.apk", "apk_checksum" to "abc123"))
        try {
            launch(*activated)
            val prompt = dialogs("Actualizaci\u00f3n Disponible").single()
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val config = app.getSharedPreferences("fenlalin_config", 0)
            // Accepting queues a download and stores its id and expected checksum, the keys the
            // download-complete receiver reads.
            assertTrue(config.getLong("pending_download_id", -1) >= 0)
            assertEquals("abc123", config.getString("apk_checksum", null))
            // A second launch on the same day must not prompt again, so the count of prompts shown
            // in this test stays at one.
            launch(*activated)
            assertEquals(1, dialogs("Actualizaci\u00f3n Disponible").size)
        } finally {
            // Remote config defaults outlive this test, so the update keys are put back even if an
            // assertion failed.
            Firebase.remoteConfig.setDefaultsAsync(defaults)
        }
    }
}
