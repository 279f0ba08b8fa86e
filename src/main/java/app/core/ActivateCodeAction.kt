/*
 * Runs one activation attempt. It raises the loading flag, gathers a device fingerprint, and sends
 * it with the entered code to the cloud validator. On success it writes the activation record into
 * SubscriptionPrefs and then calls onSuccess. The Compose states carry loading and error text back
 * to the UI, and loading is cleared in finally whatever the outcome.
 */
package app.core

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.fenlalin.nativo.firebase.ActivationResult
import com.fenlalin.nativo.firebase.CloudFunctionsClient

class ActivateCodeAction(
    val context: Context,
    val onSuccess: () -> Unit,
    val loading: MutableState<Boolean>,
    val errorMessage: MutableState<String?>,
    val activationCode: MutableState<String>
) : suspend (LaunchScope) -> Unit {
    
    override suspend operator fun invoke(scope: LaunchScope) {
        setLoading(loading, true)
        // A message from an earlier attempt is cleared here, so it does not stay on screen while
        // the new request runs.
        errorMessage.value = null
        
        try {
            val deviceFingerprint = context.getDeviceFingerprint()
            // The hash is not one of the map entries below; the value stored later as the device
            // id is the deviceHash from the server result.
            deviceFingerprint.computeHash()
            
            val fingerprintMap = mapOf(
                "androidId" to deviceFingerprint.androidId,
                "buildSerial" to deviceFingerprint.buildSerial,
                "buildModel" to deviceFingerprint.buildModel,
                "buildManufacturer" to deviceFingerprint.buildManufacturer,
                "buildBoard" to deviceFingerprint.buildBoard,
                "buildDevice" to deviceFingerprint.buildDevice,
                "screenDensity" to deviceFingerprint.screenDensity,
                "screenResolution" to deviceFingerprint.screenResolution,
                "cpuAbi" to deviceFingerprint.cpuAbi
            )
            
            // This call suspends, and anything it throws goes to the catch block, where the
            // exception text is shown.
            val result = CloudFunctionsClient.validateActivationCode(
                activationCode.value,
                fingerprintMap
            )
            
            when (result) {
                is ActivationResult.Success -> {
                    // One timestamp is used for both activated_at and lastValidation, so the two
                    // match exactly.
                    val now = System.currentTimeMillis()
                    SubscriptionPrefs.prefs.edit()
                        .putString("activation_code", activationCode.value)
                        .apply()
                    SubscriptionPrefs.setSubscriptionType(result.type)
                    SubscriptionPrefs.prefs.edit()
                        .putLong("activated_at", now)
                        .apply()
                    // A null expiry from the server is stored as 0L.
                    SubscriptionPrefs.subscriptionExpiresAt = result.expiresAt ?: 0L
                    SubscriptionPrefs.lastValidation = now
                    SubscriptionPrefs.setDeviceId(result.deviceHash)
                    // MainActivity opens only on this flag.
                    SubscriptionPrefs.isActivated = true
                    SubscriptionPrefs.hasActiveSubscription = true
                    
                    onSuccess()
                }
                is ActivationResult.Error -> {
                    // On an error result, SubscriptionPrefs is left unchanged and onSuccess is not
                    // called.
                    errorMessage.value = result.message
                    Log.e("ActivationScreen", "Activation failed: ${result.errorCode}")
                }
            }
        } catch (e: Exception) {
            // If the exception has no message, the fixed fallback text is shown instead.
            errorMessage.value = e.message ?: "Activation failed"
            Log.e("ActivationScreen", "Error activating", e)
        } finally {
            // This runs after success, after an error result and after an exception, and only once
            // onSuccess has returned.
            setLoading(loading, false)
        }
    }
}
