/*
 * Holds the fixed Spanish notice texts and the button label of the subscription status screen as
 * composable lambdas. It also formats stored timestamps in the device locale.
 */
package app.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A stored time (epoch milliseconds) as a local date and time, e.g. "05/03/2025 14:30". */
fun formatTimestamp(timestamp: Long): String =
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(timestamp))

/** The notice cards and button content of the subscription status screen (SubscriptionStatusBody). */
object StatusCardContents {
    // Created once with the object, so the screen passes the same lambda instance to its Card on
    // every composition.
    val renewalNotice: @Composable ColumnScope.() -> Unit = {
        Text(
            "Tu suscripción vence pronto. Renueva para seguir usando la app.",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onErrorContainer
        )
    }
    // Each notice's text colour is the on-container colour that matches the container its card
    // sets.
    val gracePeriodNotice: @Composable ColumnScope.() -> Unit = {
        Text(
            "Tu suscripción expiró. Estás en el período de gracia: renueva pronto.",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onTertiaryContainer
        )
    }
    val continueButtonContent: @Composable RowScope.() -> Unit = { Text("Continuar") }
}
