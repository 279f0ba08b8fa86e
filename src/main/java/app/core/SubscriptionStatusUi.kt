/*
 * DetailRow lays out one label and value pair across the full width. SubscriptionStatusScreen
 * reads the stored subscription once through loadSubscription and keeps it in remembered state. It
 * hands that state with onContinue to SubscriptionStatusBody on a full-screen background Surface.
 * loadSubscription rebuilds a Subscription from SubscriptionPrefs and uses Firebase only when no
 * user id is stored. It returns null when the active flag is off, a required field is empty or
 * building the object throws.
 */
@file:JvmName("SubscriptionStatusScreen")

package app.core

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.fenlalin.nativo.models.Subscription
import com.fenlalin.nativo.models.SubscriptionType
import com.google.firebase.auth.FirebaseAuth

@Composable
fun DetailRow(
    label: String,
    value: String,
    valueColor: Color = MaterialTheme.colorScheme.onSurface
) {
    // SpaceBetween pins the label to the left edge and the value to the right; Top alignment keeps
    // both first lines level when one text wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = valueColor
        )
    }
}
@Composable
fun SubscriptionStatusScreen(
    onContinue: () -> Unit,
    onDismiss:() -> Unit,
    modifier: Modifier?
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // remember runs loadSubscription only on the first composition, so later preference changes
    // are not shown until the screen leaves and re-enters composition.
    val subscription = remember { mutableStateOf(loadSubscription()) }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        SubscriptionStatusBody(
            state = subscription,
            onClick = onContinue

        )()
    }
}


private fun loadSubscription(): Subscription? {
    SubscriptionPrefs.hasActiveSubscription

    // With the flag off, no other key is read and the screen gets null.
    if (!SubscriptionPrefs.hasActiveSubscription) {
        return null
    }

    // Step 2: Load from encrypted preferences
    val activationCode = SubscriptionPrefs.prefs.getString("activation_code", "") ?: ""
    val subscriptionTypeString = SubscriptionPrefs.prefs.getString("subscription_type", "") ?: ""
    // activated_at defaults to 0 when absent and is passed through unchanged.
    val activatedAt = SubscriptionPrefs.prefs.getLong("activated_at", 0L)
    val expiresAt = SubscriptionPrefs.subscriptionExpiresAt
    val lastValidation = SubscriptionPrefs.lastValidation

    // Step 3: Get device and user info from prefs (no Firebase calls!)
    val deviceId = SubscriptionPrefs.prefs.getString("device_id", "") ?: ""
    val userId = SubscriptionPrefs.prefs.getString("user_id", "") ?: ""

    // Step 4: Validate all required data exists
    if (activationCode.isEmpty() || subscriptionTypeString.isEmpty()) {
        return null
    }

    // Step 5: Get user ID (fallback to Firebase only if missing)
    val finalUserId = if (userId.isNotEmpty()) {
        userId
    } else {
        // Emergency fallback to Firebase Auth
        try {
            FirebaseAuth.getInstance().currentUser?.uid ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    // Step 6: Build subscription object
    return try {
        val subscriptionType = SubscriptionType.fromString(subscriptionTypeString)

        // Step 7: Determine if subscription is active
        // Lifetime subscriptions and those without an expiry time never expire
        val isExpired = !subscriptionType.isLifetime() &&
            expiresAt > 0 && System.currentTimeMillis() > expiresAt

        Subscription(
            userId = finalUserId,
            activationCode = activationCode,
            type = subscriptionType,
            activatedAt = activatedAt,
            expiresAt = if (expiresAt == 0L) null else expiresAt,
            lastValidation = lastValidation,
            deviceHash = deviceId,
            isActive = !isExpired
        )

    } catch (e: Exception) {
        // If anything goes wrong, return null
        Log.e("SubscriptionStatus", "Error creating subscription", e)
        // Exceptions from SubscriptionType.fromString or the constructor are logged and become
        // null, the same result as having no subscription.
        null
    }
}
