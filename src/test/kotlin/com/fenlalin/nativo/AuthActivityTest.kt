/*
 * Drives the sign-in and activation screens through their rendered Compose scene. Each test seeds
 * the secure preferences with securePrefs before the activity is built, because the first screen
 * shown depends on those keys. It then finds elements by their visible text, clicks or types into
 * them, and waits for an expected text to appear. The tests cover three paths: the signed-out path
 * through the account picker, the local and server checks of the activation code, and the profile
 * view of a stored subscription followed by logout.
 */
package com.fenlalin.nativo

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.ImageComposeScene
import app.core.SubscriptionPrefs
import app.core.SceneTestSupport.click
import app.core.SceneTestSupport.savePng
import app.core.SceneTestSupport.scene
import app.core.SceneTestSupport.securePrefs
import app.core.SceneTestSupport.texts
import app.core.SceneTestSupport.type
import app.core.SceneTestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class AuthActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Seeds the given keys first, because the activity reads them while it is being set up, then
     * returns the activity's scene.
     */
    private fun start(vararg prefs: Pair<String, Any>): ImageComposeScene {
        securePrefs(app, *prefs)
        return scene(Robolectric.buildActivity(AuthActivity::class.java).setup().get())
    }

    @Test
    fun splashSendsSignedOutUserToLoginWhoseGoogleSignInLeadsToActivation() {
        securePrefs(app)
        val activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        val scene = scene(activity)
        assertTrue(texts(scene).toString(), waitFor(scene, "Iniciar sesi\u00f3n con Google"))
        savePng(scene, "auth_login")
        click(scene, "Iniciar sesi\u00f3n con Google")
        // The sign-in click starts an activity for result; its intent is answered below with a
        // picked account.
        val picker = shadowOf(activity).peekNextStartedActivityForResult().intent
        // The picked account's name is what ends up stored as user_id, checked at the end.
        val account = Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "driver@example.com")
            .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, account)
        assertTrue(texts(scene).toString(), waitFor(scene, "Activar Suscripci\u00f3n"))
        assertEquals("driver@example.com", SubscriptionPrefs.prefs.getString("user_id", null))
    }

    @Test
    fun activationChecksFormatLocallyThenShowsServerRefusal() {
        val scene = start("is_authenticated" to true)
        assertTrue(texts(scene).toString(), waitFor(scene, "Activar Suscripci\u00f3n"))
        // An empty field is refused locally with a prompt to enter a code.
        click(scene, "Activar")
        assertTrue(texts(scene).toString(), waitFor(scene, "Ingresa un c\u00f3digo de activaci\u00f3n", 500))
        // Two groups of four is the wrong shape, so the format check refuses it.
        type(scene, "C\u00f3digo de activaci\u00f3n", "ABCD-1234")
        click(scene, "Activar")
        assertTrue(texts(scene).toString(), waitFor(scene, "Formato de c\u00f3digo inv\u00e1lido", 500))
        // Lower case passes the format check, so this code gets as far as the server, which
        // refuses it.
        type(scene, "C\u00f3digo de activaci\u00f3n", "abcd-efgh-2345-6789")
        click(scene, "Activar")
        assertTrue(texts(scene).toString(), waitFor(scene, "El c\u00f3digo de activaci\u00f3n no es v\u00e1lido"))
        savePng(scene, "auth_activation_refused")
        // Volver leads home; its profile button shows the status, here without a subscription.
        click(scene, "Volver")
        click(scene, "Go to Profile")
        assertTrue(texts(scene).toString(), waitFor(scene, "Sin Suscripci\u00f3n", 500))
    }

    @Test
    fun subscribedUserSeesStoredSubscriptionAndLogoutClearsKeys() {
        // One day in milliseconds.
        val day = 24 * 3600_000L
        val prefs = securePrefs(
            app, "is_authenticated" to true, "user_id" to "driver@example.com", "has_active_subscription" to true,
            "activation_code" to "ABCD-EFGH-2345-6789", "subscription_type" to "MONTHLY",
            "activated_at" to System.currentTimeMillis() - day,
            "subscription_expires_at" to System.currentTimeMillis() + 30 * day + 3600_000L,
            "device_id" to "0123456789abcdef0123"
        )
        val scene = scene(Robolectric.buildActivity(AuthActivity::class.java).setup().get())
        assertTrue(texts(scene).toString(), waitFor(scene, "Go to Profile"))
        click(scene, "Go to Profile")
        val shown = texts(scene)
        // Mensual is the label shown for MONTHLY, and the device id appears only as its first 12
        // characters.
        for (t in listOf("Suscripci\u00f3n Activa", "Mensual", "ABCD-EFGH-2345-6789", "30 days", "0123456789ab")) {
            assertTrue("$t in $shown", t in shown)
        }
        savePng(scene, "auth_subscription_status")
        click(scene, "Continuar")
        click(scene, "Cerrar Sesi\u00f3n")
        assertTrue(texts(scene).toString(), waitFor(scene, "Iniciar sesi\u00f3n con Google", 500))
        // Logout removes both keys from the secure preferences rather than just resetting their
        // values.
        assertFalse(prefs.contains("user_id") || prefs.contains("is_authenticated"))
    }
}
