/*
 * Draws the subscription status screen from a state holder: an icon, a status line, a details
 * card, an optional renewal or grace-period notice and a bottom continue button. The status text
 * and its colour depend first on a stored active-subscription flag, read on every composition, and
 * then on the subscription. The icon and the notices depend only on the subscription.
 */
package app.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenlalin.nativo.models.Subscription

/**
 * Invoking an instance composes the screen; onClick goes straight to the continue button.
 */
public class SubscriptionStatusBody(public val state: MutableState<Subscription?>, public val onClick: () -> Unit) {

    public @Composable operator fun invoke() {
        // Reading state.value during composition makes any change of the state recompose this
        // body.
        val subscription = state.value
        
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(48.dp))
            // A null subscription is treated as expired and shows the warning icon.
            val (icon, iconTint) = if (subscription?.isExpired() ?: true) {
                // For example, an expired subscription shows the warning in the error colour, and
                // a current one shows the check mark in the primary colour.
                Icons.Default.Warning to MaterialTheme.colorScheme.error
            } else {
                Icons.Default.CheckCircle to MaterialTheme.colorScheme.primary
            }

            // No content description is given, and the status text below states the same outcome.
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(80.dp), tint = iconTint)
            Spacer(modifier = Modifier.height(24.dp))
            // The stored flag is checked first. Without it, the status reads "Sin Suscripción"
            // whatever the subscription holds. A null subscription with the flag set means the
            // data is missing and needs syncing.
            val status = if (!SubscriptionPrefs.prefs.getBoolean("has_active_subscription", false)) "Sin Suscripci\u00f3n"
            else when {
                subscription == null -> "Datos Incompletos - Sincronizar"
                subscription.isExpired() -> "Suscripci\u00f3n Expirada"
                else -> "Suscripci\u00f3n Activa"
            }
            // The colour branches follow the same order as the status text above. Keep the two in
            // step.
            val statusColor = if (!SubscriptionPrefs.prefs.getBoolean("has_active_subscription", false)) Color.Gray
            else when {
                // Traced through both branches: with the flag unset, an active subscription still
                // shows grey "Sin Suscripción". With the flag set, no subscription shows the
                // syncing message and an expired one shows red "Suscripción Expirada".
                subscription == null -> Color(0xFFFFA500)
                subscription.isExpired() -> Color.Red
                else -> Color(0xFF4CAF50)
            }
            Text(text = status, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold, color = statusColor)
            Spacer(modifier = Modifier.height(16.dp))
            Spacer(modifier = Modifier.height(16.dp))
            Spacer(modifier = Modifier.height(16.dp))
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                // The details content is built for the current subscription, null included. It is
                // invoked with the card's ColumnScope so that it lays out inside the card.
                SubscriptionStatusContent(subscription = subscription)(this)
            }
            Spacer(modifier = Modifier.height(24.dp))
            // The renewal notice takes precedence over the grace-period notice. Neither notice
            // appears when subscription is null.
            if (subscription?.needsRenewal() == true) {
                // The notice content comes from StatusCardContents, whose text colour matches this
                // card's container.
                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer), content = StatusCardContents.renewalNotice)
            } else if (subscription?.isInGracePeriod() == true) {
                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer), content = StatusCardContents.gracePeriodNotice)
            }
            // The weighted spacer takes the remaining height, pushing the button to the bottom.
            Spacer(modifier = Modifier.weight(1f))
            Button(onClick = onClick, modifier = Modifier.fillMaxWidth().height(56.dp), content = StatusCardContents.continueButtonContent)
        }
    }
}
