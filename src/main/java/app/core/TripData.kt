package app.core

/**
 * One evaluated trip as it goes to analytics (trip_calculated) and to Firestore ("trips").
 * [date] is yyyy-MM-dd and [time] HH:mm:ss (both form the Firestore document id); [dayOfWeek] is
 * Calendar's 1 = Sunday .. 7 = Saturday.
 */
data class TripData(
    val date: String,
    val time: String,
    val city: String,
    val hourOfDay: Int,
    val dayOfWeek: Int,
    val earningsPerHour: Double,
    val pricePerKm: Double,
    val netProfit: Double,
    val profitPercent: Double
) {
    /** The document written to Firestore; keys are the property names. */
    fun toMap(): Map<String, Any> = mapOf(
        "date" to date,
        "time" to time,
        "city" to city,
        "hourOfDay" to hourOfDay,
        "dayOfWeek" to dayOfWeek,
        "earningsPerHour" to earningsPerHour,
        "pricePerKm" to pricePerKm,
        "netProfit" to netProfit,
        "profitPercent" to profitPercent
    )
}
