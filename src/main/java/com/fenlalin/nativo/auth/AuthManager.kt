/*
 * Signs the user in by letting them pick a Google account on the device and storing its name as
 * the user id. No token or server call is involved here, so being signed in means only that the
 * flag in the subscription prefs is true.
 */
package com.fenlalin.nativo.auth

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import app.core.SubscriptionPrefs

/**
 * Google sign-in through the system account picker. The signed-in state is kept in
 * SubscriptionPrefs under "user_id" and "is_authenticated", the keys the logout paths remove.
 */
class AuthManager(private val context: Context) {
    /**
     * Reads SubscriptionPrefs.prefs, so that field must already hold the opened prefs.
     */
    fun isAuthenticated(): Boolean = SubscriptionPrefs.prefs.getBoolean("is_authenticated", false)

    /** Asks the user to pick a Google account. */
    val signInIntent: Intent
        get() = AccountManager.newChooseAccountIntent(null, null, arrayOf(GOOGLE_ACCOUNT_TYPE), null, null, null, null)

    /** Signs in with the account the picker returned in [data]; no account means the user cancelled. */
    suspend fun signInWithGoogle(data: Intent?): AuthResult {
        val account = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) ?: return AuthResult.Cancelled
        // An absent account type is accepted; only a type other than Google is refused.
        if (data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE).let { it != null && it != GOOGLE_ACCOUNT_TYPE }) {
            return AuthResult.Error("Selecciona una cuenta de Google")
        }
        SubscriptionPrefs.prefs.edit()
            .putString("user_id", account)
            .putBoolean("is_authenticated", true)
            .apply()
        return AuthResult.Success(account)
    }

    private companion object {
        const val GOOGLE_ACCOUNT_TYPE = "com.google"
    }
}
