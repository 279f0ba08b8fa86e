/*
 * Activation code record; isValid holds only when the code is unused and passes the format check.
 */
package com.fenlalin.nativo.models

data class ActivationCode(
    val code: String,
    val type: SubscriptionType,
    val isUsed: Boolean = false,
    val usedBy: String? = null,
    val usedAt: Long? = null
) {
    fun isValid(): Boolean = !isUsed && ActivationCodeValidator.isValidFormat(code)
}
