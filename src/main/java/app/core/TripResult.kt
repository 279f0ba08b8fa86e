/*
 * Holds the figures computed for one evaluated trip: price, pickup and trip time and distance with
 * their totals, derived earnings and profit values, and a color string. It keeps no logic beyond
 * its own text form.
 */
package app.core

/**
 * Unlike TripData, this carries the pickup and trip legs separately and has no date, city or hour.
 */
data class TripResult(
    val price: Double,
    val pickupTimeMin: Int,
    val pickupDistanceKm: Double,
    val tripTimeMin: Int,
    val tripDistanceKm: Double,
    val totalTimeMin: Int,
    val totalDistanceKm: Double,
    val earningsPerHour: Double,
    val pricePerKm: Double,
    val netProfit: Double,
    val profitPercent: Double,
    val color: String
) {
    /**
     * This prints the name TripData, not TripResult. The fields are listed in constructor order.
     */
    override fun toString(): String =
        "TripData(price=$price, pickupTimeMin=$pickupTimeMin, pickupDistanceKm=$pickupDistanceKm, " +
            "tripTimeMin=$tripTimeMin, tripDistanceKm=$tripDistanceKm, totalTimeMin=$totalTimeMin, " +
            "totalDistanceKm=$totalDistanceKm, earningsPerHour=$earningsPerHour, pricePerKm=$pricePerKm, " +
            "netProfit=$netProfit, profitPercent=$profitPercent, color=$color)"
}
