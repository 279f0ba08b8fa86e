// Stand-in for com.google.firebase.functions (Cloud Functions for Firebase client):
// FirebaseFunctions, HttpsCallableReference, HttpsCallableResult. The deployed callables are
// answered in process, each call completing its Task at once:
// - The licence server refuses every licence callable, whatever the data, in the refusal shape the
//   server uses (CloudFunctionsClient parses it): generateactivationcodes, validateactivationcode,
//   activatedeviceonly, autoregisterdevice -> {"success": false, "error", "message", ...};
//   validatesubscription, validatedeviceonly -> {"isValid": false, "error", "message", ...}.
// - "verifyintegrity" (not a licence call) checks a Play Integrity stand-in token.
//   Request data: {"token": String (IntegrityTokenResponse.token()), "nonce": String (optional)}.
//   The expected nonce is data["nonce"] when given, else the nonce of the latest integrity token
//   request; the token's packageName must be com.fenlalin.nativo.
//   Answer: {"isValid": true, "verdict": "MEETS_DEVICE_INTEGRITY"} or
//   {"isValid": false, "error": "INVALID_TOKEN" | "NONCE_MISMATCH" | "PACKAGE_MISMATCH", "message": String}.
// - Any other name fails the task with an IllegalArgumentException (NOT_FOUND), as the server would.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.play.core.integrity.IntegrityRequests
import org.json.JSONObject
import java.util.Base64

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()

        @JvmStatic
        fun getInstance(): FirebaseFunctions = instance
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(data: Any?): Task<HttpsCallableResult> {
        val source = TaskCompletionSource<HttpsCallableResult>()
        try {
            // The data is passed on as given; the Firebase client first encodes it as JSON and
            // rejects a value it cannot encode.
            source.setResult(HttpsCallableResult(Callables.answer(name, data)))
        } catch (e: Exception) {
            source.setException(e)
        }
        return source.task
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

private object Callables {
    private const val APP_PACKAGE = "com.fenlalin.nativo"

    /**
     * A name no callable answers fails with IllegalArgumentException here; the Firebase client
     * fails such a call with a FirebaseFunctionsException whose code is NOT_FOUND.
     */
    fun answer(name: String, data: Any?): Map<String, Any?> = when (name) {
        "generateactivationcodes" ->
            refusal("success", "PERMISSION_DENIED", "No tienes permiso para generar códigos")
        "validateactivationcode", "activatedeviceonly" ->
            refusal("success", "INVALID_CODE", "El código de activación no es válido")
        "autoregisterdevice" ->
            refusal("success", "ACTIVATION_REQUIRED", "Se requiere un código de activación") + ("requiresActivation" to true)
        "validatesubscription" ->
            refusal("isValid", "SUBSCRIPTION_NOT_FOUND", "No hay una suscripción activa para este dispositivo") +
                ("requiresReactivation" to true)
        "validatedeviceonly" ->
            refusal("isValid", "DEVICE_NOT_REGISTERED", "Este dispositivo no está registrado") + ("requiresActivation" to true)
        "verifyintegrity" -> verifyIntegrity(data as? Map<*, *>)
        else -> throw IllegalArgumentException("NOT_FOUND: no callable named $name")
    }

    private fun refusal(flag: String, error: String, message: String): Map<String, Any?> =
        mapOf(flag to false, "error" to error, "message" to message)

    private fun verifyIntegrity(data: Map<*, *>?): Map<String, Any?> {
        val claims = try {
            JSONObject(String(Base64.getDecoder().decode(data?.get("token") as String), Charsets.UTF_8))
        } catch (e: Exception) {
            return refusal("isValid", "INVALID_TOKEN", "El token de integridad no es válido")
        }
        val expectedNonce = data?.get("nonce") as? String ?: IntegrityRequests.latestNonce
        return when {
            expectedNonce == null || claims.optString("nonce") != expectedNonce ->
                refusal("isValid", "NONCE_MISMATCH", "El token de integridad no corresponde a esta solicitud")
            claims.optString("packageName") != APP_PACKAGE ->
                refusal("isValid", "PACKAGE_MISMATCH", "El token de integridad pertenece a otra aplicación")
            else -> mapOf("isValid" to true, "verdict" to "MEETS_DEVICE_INTEGRITY")
        }
    }
}
