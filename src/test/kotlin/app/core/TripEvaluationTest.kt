/*
 * Checks the trip calculator and the assist path that feeds it. The first test parses two offer
 * texts with TripCalculator.calculateTrip under fixed fuel settings, then compares every derived
 * field and the colour chosen under two colour modes. The second lays offerA out as on-screen text
 * views and hands the assist session a structure of that screen. It expects the session to start
 * the overlay service with the same figures. The earnings target and fuel values are object-wide
 * fields set directly, while the colour mode and price-per-km target are read from the config
 * preferences, which must be committed before each calculation.
 */
package app.core

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVoiceInteractionSession

@RunWith(RobolectricTestRunner::class)
class TripEvaluationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file whose color_mode and target_price_km change the colours returned
     * below.
     */
    private val prefs = app.getSharedPreferences("fenlalin_config", Context.MODE_PRIVATE)

    // Fare 250, pickup 5 min / 2.5 km, trip 20 min / 10 km: fuel 12.5 / 37 * 290 = 97.97.
    private val offerA = "UberX,RD\$250.00,4.95,A 5 min (2.5 km),Viaje de 20 min (10.0 km),Aceptar,"
    // Separate nodes, thousands separator and hours: 1100, 12 min / 6 km, 75 min / 84 km.
    private val offerB = "Viaje largo,RD\$1,100.00,12 min,6.0 km,1 h 15 min · 84.0 km,"

    /**
     * Compares trip fields in a fixed order: price, pickup minutes and km, trip minutes and km,
     * total minutes and km, earnings per hour, price per km, net profit and percent. Each
     * comparison allows a tolerance of 0.01, and a null trip fails at the !! before any field is
     * read.
     */
    private fun assertTrip(trip: TripResult?, color: String, vararg expected: Double) {
        val t = trip!!
        val got = listOf(
            t.price, t.pickupTimeMin.toDouble(), t.pickupDistanceKm, t.tripTimeMin.toDouble(),
            t.tripDistanceKm, t.totalTimeMin.toDouble(), t.totalDistanceKm, t.earningsPerHour,
            t.pricePerKm, t.netProfit, t.profitPercent
        )
        expected.forEachIndexed { i, value -> assertEquals("field $i", value, got[i], 0.01) }
        assertEquals(color, t.color)
    }

    @Test
    fun calculateTripEvaluatesOffersByColorMode() {
        TripCalculator.targetEarnings = 400f
        TripCalculator.fuelPrice = 290f
        TripCalculator.kmPerGallon = 37f
        prefs.edit().putString("color_mode", "EARNINGS_ONLY").commit()
        // Totals are 25 min and 12.5 km. Net is 250 - 97.97 = 152.03, which is 60.81 % of the
        // fare. Per hour is 152.03 / (25 / 60) = 364.86, and per km is 250 / 12.5 = 20.
        val a = doubleArrayOf(250.0, 5.0, 2.5, 20.0, 10.0, 25.0, 12.5, 364.86, 20.0, 152.03, 60.81)
        // Totals are 87 min and 90 km. Fuel is 90 / 37 * 290 = 705.41, so net is 394.59, or 35.87
        // %. Per hour is 394.59 / (87 / 60) = 272.13, and per km is 1100 / 90 = 12.22.
        val b = doubleArrayOf(1100.0, 12.0, 6.0, 75.0, 84.0, 87.0, 90.0, 272.13, 12.22, 394.59, 35.87)
        // Against the 400 earnings target, 364.86 gives yellow and 272.13 gives red.
        assertTrip(TripCalculator.calculateTrip(app, offerA), "#FFFF00", *a)
        assertTrip(TripCalculator.calculateTrip(app, offerB), "#FF0000", *b)

        prefs.edit().putString("color_mode", "PRICE_KM_ONLY").putFloat("target_price_km", 15f).commit()
        // Judged by price per km against 15, 20 gives green and 12.22 gives yellow; the numbers
        // themselves are the same in both modes.
        assertTrip(TripCalculator.calculateTrip(app, offerA), "#00FF00", *a)
        assertTrip(TripCalculator.calculateTrip(app, offerB), "#FFFF00", *b)

        // A screen with an amount but no pickup or trip parts yields no trip.
        assertNull(TripCalculator.calculateTrip(app, "Conectado,Buscando viajes,RD\$1,250.00 hoy,"))
    }

    @Test
    fun assistSessionSendsTheOfferToTheOverlay() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val box = LinearLayout(activity)
        // Each comma-separated part becomes its own text view, so the screen holds the parts as
        // separate nodes.
        offerA.split(',').filter { it.isNotEmpty() }.forEach { box.addView(TextView(activity).apply { text = it }) }
        activity.setContentView(box)
        // Runs pending main-looper work so the views are attached before their structure is read.
        shadowOf(activity.mainLooper).idle()

        val session = OverlayAssistSession(app)
        Shadow.extract<ShadowVoiceInteractionSession>(session).create()
        session.onHandleAssist(Bundle(), AssistStructure(activity, false, 0), null)

        // The session reports the trip by starting a service, with offerA's derived figures as
        // extras.
        val intent = shadowOf(app).nextStartedService
        assertEquals("UPDATE_DATA", intent.action)
        assertEquals(364.86, intent.getDoubleExtra("earningsPerHour", 0.0), 0.01)
        assertEquals(20.0, intent.getDoubleExtra("pricePerKm", 0.0), 0.01)
        assertEquals(152.03, intent.getDoubleExtra("netProfit", 0.0), 0.01)
        assertEquals(60.81, intent.getDoubleExtra("profitPercent", 0.0), 0.01)
        assertEquals("#FFFF00", intent.getStringExtra("color"))
        // The session closes itself once it has handed on the trip.
        assertTrue(Shadow.extract<ShadowVoiceInteractionSession>(session).isFinishing)
    }
}
