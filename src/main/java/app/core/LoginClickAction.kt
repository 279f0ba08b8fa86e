/*
 * A click handler whose behaviour is chosen by kind. Kind 0 finishes the AuthActivity when the
 * stored subscription flag is true, and otherwise sets a string state to "activation"; any other
 * kind launches the auth manager's sign-in intent.
 */
package app.core

import androidx.compose.runtime.MutableState
import com.fenlalin.nativo.AuthActivity
import com.fenlalin.nativo.auth.AuthManager

class LoginClickAction(
    val kind: Int,
    val capturedActivity: Any,
    val capturedState: Any
) : () -> Unit {
    override fun invoke() {
        // capturedActivity and capturedState are cast according to kind, so a mismatched pairing
        // throws ClassCastException.
        when (kind) {
            0 -> {
                val prefs = SubscriptionPrefs.prefs
                val isSubscribed = prefs.getBoolean("has_active_subscription", false)
                if (isSubscribed) {
                    val activity = capturedActivity as AuthActivity
                    activity.finish()
                } else {
                    val state = capturedState as MutableState<String>
                    state.value = "activation"
                }
            }
            else -> {
                val authManager = capturedActivity as AuthManager
                val signInIntent = authManager.signInIntent
                val onSignIn = capturedState as LoginCallbacks
                onSignIn.launch(signInIntent)
            }
        }
    }
}
