/*
 * Represents the three outcomes of checking a device's activation; being sealed, a when over it
 * can cover every case without an else branch.
 */
package com.fenlalin.nativo.firebase

/**
 * Result of device activation validation
 */
sealed class DeviceValidationResult {
    data class Valid(
        val type: String,
        val activatedAt: Long?,
        val expiresAt: Long?,
        val deviceHash: String
    ) : DeviceValidationResult()
    
    data class Invalid(
        val message: String,
        val requiresActivation: Boolean = true
    ) : DeviceValidationResult()
    
    data class Error(val message: String) : DeviceValidationResult()
}
