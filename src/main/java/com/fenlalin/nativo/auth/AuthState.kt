/*
 * Sealed types for the sign-in flow: AuthState is what a screen renders and AuthResult is what one
 * sign-in call returns, so a when over either must cover every subtype.
 */
package com.fenlalin.nativo.auth

/** What the login screen shows: not signed in, signing in, signed in, or the sign-in's error. */
sealed class AuthState {
    object Unauthenticated : AuthState()
    object Loading : AuthState()
    data class Authenticated(val user: String) : AuthState()
    data class Error(val message: String) : AuthState()
}

/** The outcome of one Google sign-in attempt; [Success.user] is the signed-in account's name. */
sealed class AuthResult {
    data class Success(val user: String) : AuthResult()
    data class Error(val message: String) : AuthResult()
    object Cancelled : AuthResult()
}
