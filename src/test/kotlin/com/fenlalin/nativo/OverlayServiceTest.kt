/*
 * Checks the floating widget service and the accessibility trigger that leads to an assist
 * session. The service is built with Robolectric's service controller and fed UPDATE_DATA and
 * REFRESH_SETTINGS intents through startCommand. Its windows are read from the shadow window
 * manager. The widget only appears when the secure preferences hold an activated, unexpired
 * subscription. Display options such as descriptive mode, side and auto-hide come from the config
 * preferences, committed before the service is created or refreshed. Timed behaviour is driven by
 * advancing the main looper's clock.
 */
package com.fenlalin.nativo

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import app.core.SceneTestSupport.securePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVoiceInteractionService
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("fenlalin_config", Context.MODE_PRIVATE)

    /**
     * Carries the figures derived from the offer with a 250 fare and its yellow colour, as the
     * assist session sends them.
     */
    private fun data() = Intent(app, OverlayService::class.java).setAction("UPDATE_DATA")
        .putExtra("earningsPerHour", 364.86).putExtra("pricePerKm", 20.0)
        .putExtra("netProfit", 152.03).putExtra("profitPercent", 60.81).putExtra("color", "#FFFF00")

    /**
     * The views currently added to the service's window manager; empty means no widget on screen.
     */
    private fun windows(service: OverlayService) =
        Shadow.extract<ShadowWindowManagerImpl>(service.windowManager).views

    private fun subscribed(vararg more: Pair<String, Any>) =
        securePrefs(app, "is_activated" to true, "has_active_subscription" to true, *more)

    @Test
    fun withoutAnActiveSubscriptionNoWidgetShowsAndTheServiceStops() {
        // The first pass has no keys at all; the second seeds an activated subscription that
        // expired a second ago.
        for (expired in listOf(false, true)) {
            // Not activated, then activated with a subscription that expired a second ago.
            if (expired) subscribed("subscription_expires_at" to System.currentTimeMillis() - 1000)
            val controller = Robolectric.buildService(OverlayService::class.java).create()
            controller.withIntent(data()).startCommand(0, 1)
            assertTrue(windows(controller.get()).isEmpty())
            // In both cases the service shows nothing for the data and stops itself.
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        }
    }

    @Test
    fun widgetShowsDataAppliesSettingsAndGoesOnStop() {
        subscribed()
        prefs.edit().putBoolean("descriptive_mode", true).commit()
        val controller = Robolectric.buildService(OverlayService::class.java).create()
        val service = controller.get()
        // The widget is added as the only window as soon as the service is created, before any
        // data arrives.
        val view = service.overlayView as ViewGroup
        assertEquals(listOf(view), windows(service))

        controller.withIntent(data()).startCommand(0, 1)
        val shown = (0 until view.childCount).map { view.getChildAt(it) as TextView }
            .filter { it.visibility == View.VISIBLE }
        // Descriptive mode puts a label before each value. Values are rounded, 364.86 to 365,
        // 152.03 to 152 and 60.81 to 61 %, while price per km keeps one decimal.
        assertEquals(listOf("\$xH", "365", "\$xKM", "20.0", "\$Neto", "152", "\$%", "61%"), shown.map { it.text.toString() })
        // The colour extra paints the value text, so #FFFF00 shows as yellow.
        assertEquals(Color.YELLOW, shown[1].currentTextColor)
        // The widget sits on the right by default.
        assertEquals(Gravity.TOP or Gravity.END, service.layoutParams!!.gravity)

        prefs.edit().putString("widget_side", "left").commit()
        // REFRESH_SETTINGS rereads the side and moves the same layout params to the left edge.
        controller.withIntent(Intent(app, OverlayService::class.java).setAction("REFRESH_SETTINGS")).startCommand(0, 2)
        assertEquals(Gravity.TOP or Gravity.START, service.layoutParams!!.gravity)

        // Destroying the service removes its window.
        controller.destroy()
        assertTrue(windows(service).isEmpty())
    }

    @Test
    fun autoHideDocksAfter15sAndANewTripShowsItAgain() {
        subscribed()
        prefs.edit().putBoolean("auto_hide_widget", true).commit()
        val controller = Robolectric.buildService(OverlayService::class.java).create()
        val service = controller.get()
        val params = service.layoutParams!!
        controller.withIntent(data()).startCommand(0, 1)
        // At 14 s the widget is still shown, because it hides only once 15 s have passed after the
        // data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertFalse(service.widgetHidden)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val metrics = service.resources.displayMetrics
        assertTrue(service.widgetHidden)
        // Docked with 12 dp left on screen: on a display 320 pixels wide at density 1.0, x becomes
        // 320 - 12 = 308.
        assertEquals(metrics.widthPixels - (12 * metrics.density).toInt(), params.x)

        // New data brings the widget back within a second, at the dockedX position.
        controller.withIntent(data()).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(service.widgetHidden)
        assertEquals(service.dockedX, params.x)
    }

    @Test
    fun rideAppWindowChangeOpensAnAssistSession() {
        // The assist service must be ready and registered as the active voice-interaction service
        // before it can open a session.
        val assist = Robolectric.setupService(AssistService::class.java)
        assist.onReady()
        ShadowVoiceInteractionService.setActiveService(ComponentName(app, AssistService::class.java))
        val service = Robolectric.setupService(UberAccessibilityService::class.java)
        fun event(pkg: String) = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg }

        // A window change in another app triggers nothing.
        service.onAccessibilityEvent(event("com.whatsapp"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())

        // The ride app's package causes exactly one TRIGGER_ASSIST broadcast, and the assist
        // service opens a session, shown by its stored session bundle.
        service.onAccessibilityEvent(event("com.ubercab.driver"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("com.fenlalin.nativo.TRIGGER_ASSIST", shadowOf(app).broadcastIntents.single().action)
        assertNotNull(Shadow.extract<ShadowVoiceInteractionService>(assist).lastSessionBundle)
    }
}
