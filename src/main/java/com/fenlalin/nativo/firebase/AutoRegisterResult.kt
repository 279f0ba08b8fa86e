package com.fenlalin.nativo.firebase

/**
 * Resultado da tentativa de auto-registro via Firebase.
 */
sealed class AutoRegisterResult {
    /**
     * Dispositivo ja ativado. Contem os dados de autorizacao.
     */
    data class Success(
        val type: String,
        val expiresAt: Long?,
        val deviceHash: String,
        val activationCode: String? = null,
        val activatedAt: Long? = null,
        val userId: String? = null,
    ) : AutoRegisterResult()

    /**
     * Dispositivo nao ativado. Requer ativacao.
     */
    data class RequiresActivation(
        val message: String,
    ) : AutoRegisterResult()

    /**
     * Erro na consulta.
     */
    data class Error(
        val message: String,
        val errorCode: String? = null,
    ) : AutoRegisterResult()
}
