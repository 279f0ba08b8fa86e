/*
 * Turns a ride offer's screen text into the fare, the pickup and trip legs, costs and a
 * traffic-light colour. calculateTrip parses the text with two regexes and scores the trip against
 * targets from the object's settings and the config preferences. It then logs the trip, saves it
 * in the background and returns the figures. Trips that fail to save go into a pending JSON list
 * through keepForSync.
 */
package app.core

import android.content.Context
import com.fenlalin.nativo.firebase.FirebaseManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Evaluates a ride offer read from the screen. The three settings are set by OverlayAssistSession. */
object TripCalculator {
    var targetEarnings = 400f
    var fuelPrice = 290f
    var kmPerGallon = 37f

    // "RD$250.00", "$ 1,150.50", "DOP 180": the first amount with a currency mark is the fare.
    private val FARE = Regex("""(?:RD\$|\$|DOP)\s?(\d{1,3}(?:,\d{3})+(?:\.\d+)?|\d+(?:\.\d+)?)""")

    // "5 min (2.5 km)", "12 min · 6.0 km", "8 min,3.0 km" (separate nodes), "1 h 5 min (42 km)":
    // the first match is the pickup, the second the trip.
    private val TIME_DISTANCE = Regex(
        """(?:(\d+)\s*h(?:rs?|oras?)?\s*)?(\d+)\s*min(?:s|utos?)?\.?\s*[(·•,\-]?\s*(\d+(?:\.\d+)?)\s*km""",
        RegexOption.IGNORE_CASE
    )

    /** Trips whose save failed wait for DataSyncWorker here: a JSON array of [TripData.toMap]. */
    const val PENDING_TRIPS = "pending_trips"

    /**
     * Parses the comma-joined screen [text]; null when it holds no offer (no fare or fewer than two
     * time/distance pairs). Logs and saves the trip.
     */
    fun calculateTrip(context: Context, text: String): TripResult? {
        // With no fare or no second leg, the method returns null before reading preferences or
        // logging anything.
        val fare = FARE.find(text) ?: return null
        val legs = TIME_DISTANCE.findAll(text).take(2).toList()
        if (legs.size < 2) return null

        // Thousands commas are dropped, so "1,150.50" parses as 1150.5.
        val price = fare.groupValues[1].replace(",", "").toDouble()
        val (pickupMin, pickupKm) = minutesAndKm(legs[0])
        val (tripMin, tripKm) = minutesAndKm(legs[1])
        val totalMin = pickupMin + tripMin
        val totalKm = pickupKm + tripKm

        // Worked example with the default settings: fare 250 and legs of 5 min 2.5 km and 12 min
        // 6.0 km give 17 min and 8.5 km. Fuel is 8.5 / 37 × 290 ≈ 66.6, so net ≈ 183.4, ≈ 647 per
        // hour, ≈ 29.4 per km and ≈ 73 % profit.
        val fuelCost = totalKm / kmPerGallon * fuelPrice
        val netProfit = price - fuelCost
        val earningsPerHour = netProfit / totalMin * 60
        val pricePerKm = price / totalKm
        val profitPercent = netProfit / price * 100

        val prefs = context.getSharedPreferences("fenlalin_config", Context.MODE_PRIVATE)
        // Each score is a ratio to its target, and 1.0 means the target is met. In the example,
        // 647 / 400 ≈ 1.62 and 29.4 / 15 ≈ 1.96.
        val earningsScore = earningsPerHour / targetEarnings
        val priceScore = pricePerKm / prefs.getFloat("target_price_km", 15f)
        val balancedScore = (earningsScore + priceScore) / 2
        // An unset or unrecognised color_mode falls back to EARNINGS_ONLY.
        val mode = ColorMode.entries.firstOrNull { it.name == prefs.getString("color_mode", null) }
            ?: ColorMode.EARNINGS_ONLY
        val score = when (mode) {
            ColorMode.EARNINGS_ONLY -> earningsScore
            ColorMode.PRICE_KM_ONLY -> priceScore
            ColorMode.BALANCED -> balancedScore
            // Both metrics must reach their targets: the weaker one decides.
            ColorMode.DUAL_INTELLIGENT -> minOf(earningsScore, priceScore)
            // The trip's own distance picks the range (up to the short limit, from the long limit,
            // or between) and that range's saved priority picks the metric.
            ColorMode.CONTEXTUAL -> {
                val priorityKey = when {
                    tripKm <= prefs.getFloat("contextual_short_limit", 10f) -> "contextual_short_priority"
                    tripKm >= prefs.getFloat("contextual_long_limit", 30f) -> "contextual_long_priority"
                    else -> "contextual_medium_priority"
                }
                // An unrecognised stored priority also scores as balanced.
                when (prefs.getString(priorityKey, PriorityCriteria.BALANCED.name)) {
                    PriorityCriteria.EARNINGS.name -> earningsScore
                    PriorityCriteria.PRICE_KM.name -> priceScore
                    else -> balancedScore
                }
            }
        }
        // A score of 1.0 or more takes the first colour, 0.7 up to 1.0 the second, and anything
        // lower the third; the example's 1.62 takes the first.
        val color = when {
            score >= 1.0 -> "#00FF00"
            score >= 0.7 -> "#FFFF00"
            else -> "#FF0000"
        }

        // Date and time use Locale.US so the digits and format stay the same whatever the device
        // language.
        val now = Calendar.getInstance()
        val trip = TripData(
            date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now.time),
            time = SimpleDateFormat("HH:mm:ss", Locale.US).format(now.time),
            // No location is read: the city is the one the device's time zone names.
            city = TimeZone.getDefault().id.substringAfterLast('/').replace('_', ' '),
            hourOfDay = now.get(Calendar.HOUR_OF_DAY),
            dayOfWeek = now.get(Calendar.DAY_OF_WEEK),
            earningsPerHour = earningsPerHour,
            pricePerKm = pricePerKm,
            netProfit = netProfit,
            profitPercent = profitPercent
        )
        FirebaseManager.logTripCalculated(trip)
        // The coroutine keeps the application context rather than the given one, which it may
        // outlive.
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            // The save runs on the IO dispatcher without holding up the return. On failure, the
            // error is reported and the trip is kept for later syncing.
            if (!FirebaseManager.saveTripData(trip)) {
                CallbackAdapter(0).onFailure(IllegalStateException("Trip ${trip.date} ${trip.time} not saved"))
                keepForSync(appContext, trip)
            }
        }

        return TripResult(
            price, pickupMin, pickupKm, tripMin, tripKm, totalMin, totalKm,
            earningsPerHour, pricePerKm, netProfit, profitPercent, color
        )
    }

    /** Appends [trip] to fenlalin_config's [PENDING_TRIPS]; readers that take trips out lock on TripCalculator. */
    fun keepForSync(context: Context, trip: TripData) {
        synchronized(this) {
            val prefs = context.getSharedPreferences("fenlalin_config", Context.MODE_PRIVATE)
            val kept = JSONArray(prefs.getString(PENDING_TRIPS, "[]"))
            kept.put(JSONObject(trip.toMap()))
            // commit writes synchronously, so the append is stored before the lock is released.
            prefs.edit().putString(PENDING_TRIPS, kept.toString()).commit()
        }
    }

    private fun minutesAndKm(match: MatchResult): Pair<Int, Double> {
        // An absent hours group is empty and counts as 0, so "1 h 5 min" gives 65 minutes and "5
        // min" gives 5.
        val hours = match.groupValues[1].toIntOrNull() ?: 0
        return Pair(hours * 60 + match.groupValues[2].toInt(), match.groupValues[3].toDouble())
    }
}
