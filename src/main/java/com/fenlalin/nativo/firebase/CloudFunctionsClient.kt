/*
 * Wraps six Firebase callable Cloud Functions for activation codes, device registration and
 * subscription checks, and turns each loosely typed response map into a typed result. Each method
 * builds a request map, calls the named HTTPS callable, suspends on the task with await, and then
 * reads fields with safe casts, so a field that is missing or has the wrong type falls back to a
 * default instead of throwing. Any Exception raised during the call or parsing is caught, logged
 * under TAG and returned as a failure result. The only shared state is the functions instance. No
 * call order is enforced between the methods.
 */
package com.fenlalin.nativo.firebase

import android.util.Log
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.tasks.await

/**
 * Cliente para Cloud Functions
 */
object CloudFunctionsClient {

    private const val TAG = "CloudFunctions"

    /**
     * Default Firebase Functions instance, created when this object is first initialized and
     * reused by every call.
     */
    private val functions = Firebase.functions

    /**
     * Genera códigos de activación
     */
    suspend fun generateActivationCodes(
        type: String,
        count: Int
    ): GenerateCodesResult {
        return try {
            val data = hashMapOf(
                "type" to type,
                "count" to count
            )

            val result = functions
                .getHttpsCallable("generateactivationcodes")
                .call(data)
                .await()

            // The elvis return exits the whole method, so a null or non-map payload skips the
            // success check entirely.
            val resultData = result.data as? Map<*, *> ?: return GenerateCodesResult.Error("Error de servidor")

            // Comparing with true treats an absent or non-Boolean success field as failure.
            if (resultData["success"] as? Boolean == true) {
                // An absent or non-list codes field yields an empty list, so Success can carry
                // zero codes.
                val codes = resultData["codes"] as? List<String> ?: emptyList()
                GenerateCodesResult.Success(codes)
            } else {
                GenerateCodesResult.Error("Error generando códigos")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error calling generateActivationCodes", e)
            // The exception message is embedded in the error text and may be null, which prints as
            // "null".
            GenerateCodesResult.Error("Error: ${e.message}")
        }
    }

    /**
     * Valida un código de activación
     */
    suspend fun validateActivationCode(
        code: String,
        deviceFingerprint: Map<String, Any?>
    ): ActivationResult {
        return try {
            val data = hashMapOf(
                "code" to code,
                "deviceFingerprint" to deviceFingerprint
            )

            val result = functions
                .getHttpsCallable("validateactivationcode")
                .call(data)
                .await()

            // Because run is inline, the return inside it leaves validateActivationCode itself,
            // not just the lambda.
            val resultData = result.data as? Map<*, *> ?: run {
                Log.e(TAG, "Invalid response from server")
                return ActivationResult.Error("Error de servidor")
            }

            if (resultData["success"] as? Boolean == true) {
                // A successful response without a subscription map is reported as an error rather
                // than as a partial success.
                val subscription = resultData["subscription"] as? Map<String, Any?>
                if (subscription != null) {
                    // Numbers are read through Number so that Int, Long or Double payloads all
                    // convert. For example, an expiresAt of 1.7E12 becomes 1700000000000L, and a
                    // missing expiresAt stays null. A missing type becomes "LIFETIME" and a
                    // missing deviceHash becomes an empty string.
                    ActivationResult.Success(
                        type = subscription["type"] as? String ?: "LIFETIME",
                        expiresAt = (subscription["expiresAt"] as? Number)?.toLong(),
                        deviceHash = subscription["deviceHash"] as? String ?: ""
                    )
                } else {
                    ActivationResult.Error("Respuesta inválida del servidor")
                }
            } else {
                // Failures carry the server's error code, or "UNKNOWN" when none is sent,
                // alongside the message.
                val errorCode = resultData["error"] as? String ?: "UNKNOWN"
                val message = resultData["message"] as? String ?: "Error desconocido"
                ActivationResult.Error(message, errorCode)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error calling validateActivationCode", e)
            ActivationResult.Error("Error de conexión: ${e.message}")
        }
    }

    /**
     * Valida una suscripción existente por device hash
     */
    suspend fun validateSubscription(deviceHash: String): ValidationResult {
        return try {
            val data = hashMapOf("deviceHash" to deviceHash)

            val result = functions
                .getHttpsCallable("validatesubscription")
                .call(data)
                .await()

            val resultData = result.data as? Map<*, *> ?: run {
                Log.e(TAG, "Invalid response from validateSubscription")
                return ValidationResult.Error("Error de servidor")
            }

            // Unlike the other methods, a valid result does not require a subscription map. When
            // it is absent, every subscription-derived field below is null.
            if (resultData["isValid"] as? Boolean == true) {
                // The grace-period flag defaults to false, and its end time stays null unless the
                // server sends a number.
                val inGracePeriod = resultData["inGracePeriod"] as? Boolean ?: false
                val gracePeriodEndsAt = (resultData["gracePeriodEndsAt"] as? Number)?.toLong()

                val subscription = resultData["subscription"] as? Map<String, Any?>
                ValidationResult.Valid(
                    inGracePeriod = inGracePeriod,
                    gracePeriodEndsAt = gracePeriodEndsAt,
                    expiresAt = (subscription?.get("expiresAt") as? Number)?.toLong(),
                    activationCode = subscription?.get("activationCode") as? String,
                    type = subscription?.get("type") as? String,
                    activatedAt = (subscription?.get("activatedAt") as? Number)?.toLong(),
                    userId = subscription?.get("userId") as? String
                )
            } else {
                // An invalid response only asks for reactivation when the server explicitly sends
                // true.
                val requiresReactivation = resultData["requiresReactivation"] as? Boolean ?: false
                val message = resultData["message"] as? String ?: "Suscripción inválida"
                ValidationResult.Invalid(message, requiresReactivation)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error calling validateSubscription", e)
            ValidationResult.Error("Error de conexión: ${e.message}")
        }
    }

    /**
     * Auto-registra un dispositivo sin requerir código de activación
     */
    suspend fun autoRegisterDevice(
        deviceFingerprint: Map<String, Any?>
    ): AutoRegisterResult {
        return try {
            val data = hashMapOf("deviceFingerprint" to deviceFingerprint)

            val result = functions
                .getHttpsCallable("autoregisterdevice")
                .call(data)
                .await()

            val resultData = result.data as? Map<*, *> ?: run {
                Log.e(TAG, "Invalid response from autoRegisterDevice")
                // Here a malformed payload maps to RequiresActivation, not Error, unlike the other
                // methods.
                return AutoRegisterResult.RequiresActivation("Error de servidor")
            }

            if (resultData["success"] as? Boolean == true) {
                val subscription = resultData["subscription"] as? Map<String, Any?>
                if (subscription != null) {
                    AutoRegisterResult.Success(
                        type = subscription["type"] as? String ?: "LIFETIME",
                        expiresAt = (subscription["expiresAt"] as? Number)?.toLong(),
                        deviceHash = subscription["deviceHash"] as? String ?: "",
                        activationCode = subscription["activationCode"] as? String,
                        activatedAt = (subscription["activatedAt"] as? Number)?.toLong(),
                        userId = subscription["userId"] as? String
                    )
                } else {
                    AutoRegisterResult.RequiresActivation("Respuesta inválida")
                }
            } else {
                // The flag defaults to false. A failure that omits it therefore becomes Error
                // rather than RequiresActivation.
                val requiresActivation = resultData["requiresActivation"] as? Boolean ?: false
                val message = resultData["message"] as? String ?: "Requiere activación"

                if (requiresActivation) {
                    AutoRegisterResult.RequiresActivation(message)
                } else {
                    // The error code stays null when absent. There is no "UNKNOWN" default in this
                    // method.
                    val errorCode = resultData["error"] as? String
                    AutoRegisterResult.Error(message, errorCode)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error calling autoRegisterDevice", e)
            // Connection failures are also returned as RequiresActivation, and the exception
            // message is not passed on.
            AutoRegisterResult.RequiresActivation("Error de conexión")
        }
    }

    /**
     * Valida solo por deviceFingerprint (sin código)
     */
    suspend fun validateDeviceOnly(
        deviceFingerprint: Map<String, Any?>
    ): DeviceValidationResult {
        return try {
            val data = hashMapOf("deviceFingerprint" to deviceFingerprint)

            val result = functions
                .getHttpsCallable("validatedeviceonly")
                .call(data)
                .await()

            val resultData = result.data as? Map<*, *> ?: run {
                Log.e(TAG, "Invalid response from validatedeviceonly")
                return DeviceValidationResult.Error("Error de servidor")
            }

            if (resultData["isValid"] as? Boolean == true) {
                // A valid response without a subscription map is reported as Error, not as Valid
                // with empty fields.
                val subscription = resultData["subscription"] as? Map<String, Any?>
                if (subscription != null) {
                    DeviceValidationResult.Valid(
                        type = subscription["type"] as? String ?: "LIFETIME",
                        activatedAt = (subscription["activatedAt"] as? Number)?.toLong(),
                        expiresAt = (subscription["expiresAt"] as? Number)?.toLong(),
                        deviceHash = subscription["deviceHash"] as? String ?: ""
                    )
                } else {
                    DeviceValidationResult.Error("Respuesta inválida del servidor")
                }
            } else {
                val message = resultData["message"] as? String ?: "Dispositivo no válido"
                // The flag defaults to true here, the opposite of autoRegisterDevice, so an
                // invalid device without the flag still reports that activation is needed.
                val requiresActivation = resultData["requiresActivation"] as? Boolean ?: true
                DeviceValidationResult.Invalid(message, requiresActivation)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error calling validatedeviceonly", e)
            // The callable name rather than the method name appears in the log and error paths of
            // this method.
            DeviceValidationResult.Error("Error de conexión: ${e.message}")
        }
    }

    /**
     * Activa un dispositivo con un código de activación
     */
    suspend fun activateDeviceOnly(
        code: String,
        deviceFingerprint: Map<String, Any?>
    ): DeviceActivationResult {
        return try {
            val data = hashMapOf(
                "code" to code,
                "deviceFingerprint" to deviceFingerprint
            )

            val result = functions
                .getHttpsCallable("activatedeviceonly")
                .call(data)
                .await()

            val resultData = result.data as? Map<*, *> ?: run {
                Log.e(TAG, "Invalid response from activatedeviceonly")
                return DeviceActivationResult.Error("Error de servidor")
            }

            // Parsing mirrors validateActivationCode, except that the success result also carries
            // activatedAt.
            if (resultData["success"] as? Boolean == true) {
                val subscription = resultData["subscription"] as? Map<String, Any?>
                if (subscription != null) {
                    DeviceActivationResult.Success(
                        type = subscription["type"] as? String ?: "LIFETIME",
                        activatedAt = (subscription["activatedAt"] as? Number)?.toLong(),
                        expiresAt = (subscription["expiresAt"] as? Number)?.toLong(),
                        deviceHash = subscription["deviceHash"] as? String ?: ""
                    )
                } else {
                    DeviceActivationResult.Error("Respuesta inválida del servidor")
                }
            } else {
                // As in validateActivationCode, a missing error code becomes "UNKNOWN" and a
                // missing message gets a generic text.
                val errorCode = resultData["error"] as? String ?: "UNKNOWN"
                val message = resultData["message"] as? String ?: "Error desconocido"
                DeviceActivationResult.Error(message, errorCode)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error calling activatedeviceonly", e)
            // Failures at any stage, including the await, end up here with the exception message
            // appended.
            DeviceActivationResult.Error("Error de conexión: ${e.message}")
        }
    }
}
