// Stand-in for com.google.android.play.core.integrity (Play Integrity API): IntegrityManagerFactory,
// IntegrityManager, IntegrityTokenRequest and IntegrityTokenResponse. The device service is played
// by a plain token maker: the token is Base64 (java.util.Base64, standard alphabet) of the UTF-8
// JSON {"nonce": <request nonce>, "packageName": <calling app's package>, "timestampMillis": <Long>}.
// The nonce of the latest request is kept in IntegrityRequests, where the "verifyintegrity"
// callable of the Cloud Functions stand-in reads it (see com.google.firebase.functions).
package com.google.android.play.core.integrity

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import org.json.JSONObject
import java.util.Base64

object IntegrityManagerFactory {
    @JvmStatic
    fun create(context: Context): IntegrityManager = IntegrityManager(context.packageName)
}

class IntegrityManager internal constructor(private val packageName: String) {
    fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse> {
        val source = TaskCompletionSource<IntegrityTokenResponse>()
        val nonce = request.nonce()
        // Only a null or empty nonce is refused here, with an IllegalArgumentException; Play
        // Integrity also refuses a nonce that is not web-safe Base64 or is too short or too long,
        // failing with an IntegrityServiceException.
        if (nonce.isNullOrEmpty()) {
            source.setException(IllegalArgumentException("Integrity token request needs a nonce"))
            return source.task
        }
        IntegrityRequests.latestNonce = nonce
        val claims = JSONObject()
            .put("nonce", nonce)
            .put("packageName", packageName)
            .put("timestampMillis", System.currentTimeMillis())
        val token = Base64.getEncoder().encodeToString(claims.toString().toByteArray(Charsets.UTF_8))
        source.setResult(IntegrityTokenResponse(token))
        return source.task
    }
}

class IntegrityTokenRequest private constructor(private val nonce: String?) {
    fun nonce(): String? = nonce

    class Builder internal constructor() {
        private var nonce: String? = null

        fun setNonce(nonce: String): Builder = apply { this.nonce = nonce }

        fun build(): IntegrityTokenRequest = IntegrityTokenRequest(nonce)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

class IntegrityTokenResponse internal constructor(private val token: String) {
    fun token(): String = token
}

/** The nonce of the latest integrity token request, for the verification callable. */
internal object IntegrityRequests {
    @Volatile
    var latestNonce: String? = null
}
