/*
 * Represents an activation outcome as either Success or Error, so an exhaustive when needs only
 * these two branches.
 */
package com.fenlalin.nativo.firebase

/**
 * Resultado de uma tentativa de ativação.
 */
sealed class ActivationResult {
    data class Success(
        val type: String,
        val expiresAt: Long?,
        val deviceHash: String,
    ) : ActivationResult()

    /**
     * An omitted errorCode becomes "UNKNOWN", unlike the other result types, whose error code
     * defaults to null.
     */
    data class Error(
        val message: String,
        val errorCode: String = "UNKNOWN",
    ) : ActivationResult()
}
