package com.fenlalin.nativo.firebase

/**
 * Resultado da tentativa de ativacao do dispositivo.
 */
sealed class DeviceActivationResult {
    /**
     * Ativacao bem-sucedida. Contem os dados de autorizacao.
     */
    data class Success(
        val type: String,
        val activatedAt: Long?,
        val expiresAt: Long?,
        val deviceHash: String,
    ) : DeviceActivationResult()

    /**
     * Erro na ativacao.
     */
    data class Error(
        val message: String,
        val errorCode: String? = null,
    ) : DeviceActivationResult()
}
