package app.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Field labels, suffixes and button contents of EvaluationSettingsCard. */
object EvaluationStrings {
    // Threshold A is the price per km, threshold B the earnings per hour.
    val thresholdALabel: @Composable () -> Unit = { Text("Precio/Km objetivo") }
    val thresholdASuffix: @Composable () -> Unit = { Text("DOP/km") }
    val thresholdBLabel: @Composable () -> Unit = { Text("Ganancia/Hora objetivo") }
    val thresholdBSuffix: @Composable () -> Unit = { Text("DOP/h") }
    val dualThresholdALabel: @Composable () -> Unit = { Text("Precio/Km mínimo") }
    val dualThresholdASuffix: @Composable () -> Unit = { Text("DOP/km") }
    val dualThresholdBLabel: @Composable () -> Unit = { Text("Ganancia/Hora mínima") }
    val dualThresholdBSuffix: @Composable () -> Unit = { Text("DOP/h") }
    val priceMinLabel: @Composable () -> Unit = { Text("Precio mínimo del viaje") }
    val priceMinSuffix: @Composable () -> Unit = { Text("DOP") }
    val priceMaxLabel: @Composable () -> Unit = { Text("Precio máximo del viaje") }
    val priceMaxSuffix: @Composable () -> Unit = { Text("DOP") }
    val shortTripKmLabel: @Composable () -> Unit = { Text("Corto hasta") }
    val shortTripKmSuffix: @Composable () -> Unit = { Text("km") }
    val mediumTripMaxKmLabel: @Composable () -> Unit = { Text("Largo desde") }
    val mediumTripMaxKmSuffix: @Composable () -> Unit = { Text("km") }

    val autoModeButtonContent: @Composable RowScope.() -> Unit = { AdvancedModesLabel(this) }
    val currentModeButtonContent: @Composable RowScope.() -> Unit = { Text("Cambiar Modo") }
    val exitAutoModeButtonContent: @Composable RowScope.() -> Unit = { Text("Cerrar Modos Avanzados") }
}
