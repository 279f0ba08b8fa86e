/*
 * Wraps a MutableState and a case index into a reusable no-argument callback. Each call writes the
 * value fixed for that index into the state. Depending on the index, that value is a route string,
 * a boolean, a ColorMode or a mode-name string, so the caller must pair each index with a state of
 * the matching type.
 */
package app.core

import androidx.compose.runtime.MutableState

/**
 * StateSetter - Classe pour créer des lambdas réutilisables
 */
class StateSetter(
    state: MutableState<*>,
    val caseIndex: Int
) : () -> Unit {
    /**
     * The cast is unchecked, so a value of the wrong type is not rejected when it is written.
     */
    @Suppress("UNCHECKED_CAST") val state = state as MutableState<Any?>

    override fun invoke() {
        // Index 28 and above, and any negative index, reach the else branch and store the string
        // BALANCED.
        when (caseIndex) {
            // Navigation
            0 -> state.value = "login"
            1 -> state.value = "activation"
            2 -> state.value = "home"
            3 -> state.value = "subscription_status"
            4 -> state.value = "home"
            
            // Logout
            5 -> {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the switch to login does not wait for the disk.
                SubscriptionPrefs.prefs.edit().remove("user_id").remove("is_authenticated").apply()
                state.value = "login"
            }
            6 -> {
                SubscriptionPrefs.prefs.edit().remove("user_id").remove("is_authenticated").apply()
                state.value = "login"
            }
            
            7 -> state.value = false
            8 -> state.value = true
            9 -> state.value = true
            10 -> state.value = false
            11 -> state.value = false
            12 -> state.value = true
            13 -> state.value = true
            14 -> state.value = false
            15 -> state.value = ColorMode.EARNINGS_ONLY
            16 -> state.value = ColorMode.PRICE_KM_ONLY
            17 -> state.value = "EARNINGS"
            18 -> state.value = "PRICE_KM"
            19 -> state.value = "BALANCED"
            20 -> state.value = "EARNINGS"
            21 -> state.value = "PRICE_KM"
            22 -> state.value = "BALANCED"
            23 -> state.value = ColorMode.BALANCED
            24 -> state.value = ColorMode.DUAL_INTELLIGENT
            25 -> state.value = ColorMode.CONTEXTUAL
            26 -> state.value = "EARNINGS"
            27 -> state.value = "PRICE_KM"
            else -> state.value = "BALANCED"
        }
    }
}
