/*
 * Carries an integrity check from token to screen. TaskListenerAdapter turns task listeners into
 * plain callbacks, IntegrityTokenCallback sends the token with its request's nonce to a callable
 * function, and IntegrityResultHandler turns the returned map or exception into the next screen.
 * Each token callback serves one request, since it carries that request's nonce, and the handler
 * moves to the UI thread before touching content.
 */
package app.core

import androidx.compose.runtime.internal.composableLambdaInstance
import com.fenlalin.nativo.MainActivity
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.integrity.IntegrityTokenResponse

/** Hands a task's outcome to a one-argument callback: kind 0 its result on success, kind 1 its exception on failure. */
class TaskListenerAdapter(val target: Any, val kind: Int) : OnSuccessListener<Any?>, OnFailureListener {
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: Any?) {
        // Each adapter answers one outcome only, so one instance registered as both listeners
        // reacts to success or to failure, by its kind.
        if (kind == 0) (target as (Any?) -> Unit).invoke(result)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onFailure(e: Exception) {
        if (kind == 1) (target as (Any?) -> Unit).invoke(e)
    }
}

/**
 * Sends a Play Integrity token with the [nonce] of its request to the "verifyintegrity" callable
 * ({"token": ..., "nonce": ...}) and hands the verdict map ({"isValid", "verdict" | "error", "message"})
 * or the call's exception to [onResult].
 */
class IntegrityTokenCallback(val kind: Int, val functionsClient: FunctionsClient, val onResult: (Any?) -> Unit, val nonce: String) : (Any?) -> Unit {
    override fun invoke(response: Any?) {
        // Any result other than an IntegrityTokenResponse throws ClassCastException here.
        val token = (response as IntegrityTokenResponse).token()
        functionsClient.functions.getHttpsCallable("verifyintegrity").call(hashMapOf("token" to token, "nonce" to nonce))
            .addOnSuccessListener { result -> onResult(result.data) }
            .addOnFailureListener { e -> onResult(e) }
    }
}

/**
 * The integrity verdict's end (kind 0), run on the UI thread: a passing verdict shows MainActivity's
 * main settings screen; a failing verdict or a failure shows the security alert naming it.
 */
class IntegrityResultHandler(val activity: MainActivity, val kind: Int) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        activity.runOnUiThread {
            val verdict = result as? Map<*, *>
            // Only a Boolean true passes; a failure Exception makes verdict null, and a missing
            // key, a null or the string "true" also fall to the alert.
            if (verdict?.get("isValid") == true) {
                ComposeContentHelper.setContent(activity, composableLambdaInstance(1150364577, true, ComposeContentFactory(activity, 5)))
            } else {
                // The reason prefers the exception's class name, then the map's error string, then
                // UNKNOWN; {isValid: false, error: "E"} gives "E".
                val reason = if (result is Exception) result.javaClass.simpleName else verdict?.get("error") as? String ?: "UNKNOWN"
                val message = (result as? Exception)?.message ?: verdict?.get("message") as? String
                    ?: "Verificaci\u00f3n de integridad fallida"
                val issue = DetectionResult(ThreatType.INTEGRITY_FAILED, Severity.CRITICAL, message, listOf(reason))
                // Run inline rather than posted, as this block already runs on the UI thread.
                DispatchRunnable(17, SecurityReport(false, false, listOf(issue)), activity).run()
            }
        }
    }
}
