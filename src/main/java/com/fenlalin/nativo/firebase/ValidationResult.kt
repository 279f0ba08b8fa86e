package com.fenlalin.nativo.firebase

/**
 * Result of subscription validation against Firebase
 */
sealed class ValidationResult {

    /**
     * Subscription is valid and active
     */
    data class Valid(
        val inGracePeriod: Boolean = false,
        val gracePeriodEndsAt: Long? = null,
        val expiresAt: Long? = null,
        val activationCode: String? = null,
        val type: String? = null,
        val activatedAt: Long? = null,
        val userId: String? = null
    ) : ValidationResult()

    /**
     * Subscription is invalid
     */
    data class Invalid(
        val message: String,
        val requiresReactivation: Boolean = false
    ) : ValidationResult()

    /**
     * An error occurred during validation
     */
    data class Error(
        val message: String
    ) : ValidationResult()
}
