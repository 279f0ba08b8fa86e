/*
 * Renders a padded column of label and value rows for a subscription, separated by dividers, with
 * placeholder text when the subscription or a field is null. The expiry and remaining-days rows
 * appear only for plans whose type reports it is not lifetime. The remaining-days text and its
 * color are picked from daysRemaining and the grace-period check.
 */
package app.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenlalin.nativo.models.Subscription

class SubscriptionStatusContent(val subscription: Subscription?) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        Column(
            modifier = androidx.compose.ui.Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = {
                DetailRow("Plan", subscription?.type?.displayName ?: "None")
                Divider(modifier = androidx.compose.ui.Modifier.padding(vertical = 12.dp))
                DetailRow("Code", subscription?.activationCode ?: "N/A")
                Divider(modifier = androidx.compose.ui.Modifier.padding(vertical = 12.dp))
                DetailRow("Activated", subscription?.activatedAt?.let(::formatTimestamp) ?: "N/A")
                if (subscription?.type?.isLifetime() == false) {
                    // This block is reached only when subscription and its type are non-null and
                    // isLifetime returns false. A null subscription or type gives null, which is
                    // not false, so these rows are hidden.
                    Divider(modifier = androidx.compose.ui.Modifier.padding(vertical = 12.dp))
                    DetailRow(
                        "Expires",
                        subscription.expiresAt?.let(::formatTimestamp) ?: "Never"
                    )
                    Divider(modifier = androidx.compose.ui.Modifier.padding(vertical = 12.dp))
                    val daysRemaining = subscription.daysRemaining()
                    // A positive count shows as a number of days, so 3 gives "3 days". Zero, a
                    // negative count or null falls through to the grace-period check and then to
                    // "Expired".
                    val remaining = when {
                        daysRemaining != null && daysRemaining > 0 -> "$daysRemaining days"
                        subscription.isInGracePeriod() -> "In grace period"
                        else -> "Expired"
                    }
                    // More than 7 days uses the primary color, and 1 to 7 days uses error, so 7 is
                    // shown in error. Null days use onSurfaceVariant, and every other case uses
                    // error.
                    val remainingColor = when {
                        daysRemaining == null -> MaterialTheme.colorScheme.onSurfaceVariant
                        daysRemaining > 7 -> MaterialTheme.colorScheme.primary
                        daysRemaining > 0 -> MaterialTheme.colorScheme.error
                        subscription.isInGracePeriod() -> MaterialTheme.colorScheme.error
                        else -> MaterialTheme.colorScheme.error
                    }
                    DetailRow(
                        "Days Remaining",
                        remaining,
                        remainingColor
                    )
                }
                Divider(modifier = androidx.compose.ui.Modifier.padding(vertical = 12.dp))
                DetailRow(
                    "Device",
                    subscription?.deviceHash?.take(12) ?: "N/A"
                )
            }
        )
    }
}
