/*
 * Checks a subscription id with a remote call and records the outcome. Because it is a suspend
 * function of a CoroutineScope, it can be passed straight to a coroutine builder. Invoking it
 * ignores the scope and runs run. A valid result stores the check time and, if the server sent
 * one, the expiry in SubscriptionPrefs. An invalid result goes to the main activity. Errors and
 * thrown exceptions leave the stored values unchanged.
 */
package app.core

import com.fenlalin.nativo.MainActivity
import com.fenlalin.nativo.firebase.CloudFunctionsClient
import com.fenlalin.nativo.firebase.ValidationResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ============================================================================
// SUBSCRIPTION VALIDATION
// ============================================================================

class SubscriptionValidation(
    private val subscriptionId: String,
    private val mainActivity: MainActivity,
    unused: kotlin.coroutines.Continuation<*>?
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = run()

    suspend fun run() {
        try {
            when (val result = CloudFunctionsClient.validateSubscription(subscriptionId)) {
                is ValidationResult.Valid -> {
                    // These are two separate edits, each applied asynchronously. When expiresAt is
                    // null, the earlier stored expiry is kept.
                    SubscriptionPrefs.prefs.edit()
                        .putLong("last_validation", System.currentTimeMillis())
                        .apply()
                    
                    // Actualizar expiresAt si viene del servidor
                    result.expiresAt?.let { expiresAt ->
                        SubscriptionPrefs.prefs.edit()
                            .putLong("subscription_expires_at", expiresAt)
                            .apply()
                    }
                }
                is ValidationResult.Invalid -> {
                    // The switch makes the activity's handler run on the main thread rather than
                    // on the caller's dispatcher.
                    withContext(Dispatchers.Main) {
                        mainActivity.handleInvalidSubscription(result)
                    }
                }
                is ValidationResult.Error -> {
                    // Sin acción
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
