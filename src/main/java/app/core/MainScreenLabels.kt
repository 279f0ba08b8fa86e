/*
 * Holds ready-made composable lambdas for the main screen's segmented buttons and top bar, plus a
 * small callable that records the chosen widget side. Each label is a val of a singleton object,
 * so callers get the same lambda instance every time. SideSetter is a plain class that can be
 * passed wherever a `() -> Unit` click handler is expected; it writes into a MutableState that the
 * screen owns.
 */
package app.core

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The fixed labels and icon MainScreenLambdas hands to its segmented buttons and top-bar button. */
object MainScreenLabels {
    val earningsOnlyLabel: @Composable () -> Unit = { Text(ColorMode.EARNINGS_ONLY.displayName) }
    val priceKmOnlyLabel: @Composable () -> Unit = { Text(ColorMode.PRICE_KM_ONLY.displayName) }

    // Contextual priority rows: first = short trips, second = medium, third = long.
    val firstRowEarningsLabel: @Composable () -> Unit = { Text(PriorityCriteria.EARNINGS.displayName) }
    val firstRowPriceKmLabel: @Composable () -> Unit = { Text(PriorityCriteria.PRICE_KM.displayName) }
    val firstRowBalancedLabel: @Composable () -> Unit = { Text(PriorityCriteria.BALANCED.displayName) }
    /**
     * Each row repeats the same three criteria texts. Only the row a value is handed to differs.
     */
    val secondRowEarningsLabel: @Composable () -> Unit = { Text(PriorityCriteria.EARNINGS.displayName) }
    val secondRowPriceKmLabel: @Composable () -> Unit = { Text(PriorityCriteria.PRICE_KM.displayName) }
    val secondRowBalancedLabel: @Composable () -> Unit = { Text(PriorityCriteria.BALANCED.displayName) }
    val thirdRowEarningsLabel: @Composable () -> Unit = { Text(PriorityCriteria.EARNINGS.displayName) }
    val thirdRowPriceKmLabel: @Composable () -> Unit = { Text(PriorityCriteria.PRICE_KM.displayName) }
    val thirdRowBalancedLabel: @Composable () -> Unit = { Text(PriorityCriteria.BALANCED.displayName) }

    val leftLabel: @Composable () -> Unit = { Text("Izquierda") }
    val rightLabel: @Composable () -> Unit = { Text("Derecha") }

    /**
     * The content description is the text accessibility services read for this icon-only button.
     */
    val topBarIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Cerrar Sesión") }
}

/** Writes the widget side chosen in MainScreen's side row: 1 = "left", any other = "right". */
class SideSetter(val state: androidx.compose.runtime.MutableState<String>, val side: Int) : () -> Unit {
    override fun invoke() {
        // Writing the MutableState value makes every composable that reads it recompose with the
        // new side.
        state.value = if (side == 1) "left" else "right"
    }
}
