/*
 * Keeps the fixed Spanish texts of the evaluation settings card as stored composable lambdas, so
 * each label, unit suffix and button body is a single object passed into text fields and buttons.
 */
package app.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Field labels, suffixes and button contents of EvaluationSettingsCard. */
object EvaluationStrings {
    val targetPriceKmLabel: @Composable () -> Unit = { Text("Precio/Km objetivo") }
    val targetPriceKmSuffix: @Composable () -> Unit = { Text("DOP/km") }
    val targetEarningsHourLabel: @Composable () -> Unit = { Text("Ganancia/Hora objetivo") }
    val targetEarningsHourSuffix: @Composable () -> Unit = { Text("DOP/h") }
    val minPriceKmLabel: @Composable () -> Unit = { Text("Precio/Km mínimo") }
    val minPriceKmSuffix: @Composable () -> Unit = { Text("DOP/km") }
    val minEarningsHourLabel: @Composable () -> Unit = { Text("Ganancia/Hora mínima") }
    val minEarningsHourSuffix: @Composable () -> Unit = { Text("DOP/h") }
    val priceMinLabel: @Composable () -> Unit = { Text("Precio mínimo del viaje") }
    val priceMinSuffix: @Composable () -> Unit = { Text("DOP") }
    val priceMaxLabel: @Composable () -> Unit = { Text("Precio máximo del viaje") }
    val priceMaxSuffix: @Composable () -> Unit = { Text("DOP") }
    /**
     * The two trip-length fields are labelled as bounds: a trip is short up to one value and long
     * from the other.
     */
    val shortTripKmLabel: @Composable () -> Unit = { Text("Corto hasta") }
    val shortTripKmSuffix: @Composable () -> Unit = { Text("km") }
    val mediumTripMaxKmLabel: @Composable () -> Unit = { Text("Largo desde") }
    val mediumTripMaxKmSuffix: @Composable () -> Unit = { Text("km") }

    /**
     * The RowScope receiver lets these lambdas be passed directly as Button content; this first
     * one hands its row scope to AdvancedModesLabel.
     */
    val autoModeButtonContent: @Composable RowScope.() -> Unit = { AdvancedModesLabel(this) }
    val currentModeButtonContent: @Composable RowScope.() -> Unit = { Text("Cambiar Modo") }
    val exitAutoModeButtonContent: @Composable RowScope.() -> Unit = { Text("Cerrar Modos Avanzados") }
}
