/*
 * Runs a startup check that ends in one of three callbacks. invoke builds an AES256-GCM master key
 * and opens the encrypted preferences into the shared SubscriptionPrefs.prefs, then waits 1.5
 * seconds. It calls onNotAuthenticated if authManager reports no login; otherwise it calls
 * onSubscribed or onNoSubscription according to the stored flag.
 */
package app.core

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.fenlalin.nativo.auth.AuthManager
import kotlinx.coroutines.delay

class SubscriptionCheckAction(
    private val context: Context,
    private val authManager: AuthManager,
    private val onNotAuthenticated: () -> Unit,
    private val onNoSubscription: () -> Unit,
    private val onSubscribed: () -> Unit
) {
    suspend operator fun invoke() {
        // Initialize encrypted prefs
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // The preferences object is reassigned on every invoke; loadSubscription in the status
        // screen reads this same SubscriptionPrefs.prefs.
        SubscriptionPrefs.prefs = EncryptedSharedPreferences.create(
            context,
            "fenlalin_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

        // Short delay before checking
        delay(1500)

        // Check authentication
        if (!authManager.isAuthenticated()) {
            onNotAuthenticated()
            return
        }

        // Check subscription
        if (!SubscriptionPrefs.prefs.getBoolean("has_active_subscription", false)) {
            onNoSubscription()
        } else {
            onSubscribed()
        }
    }
}
