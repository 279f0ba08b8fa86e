/*
 * Runs the two suspend calls of CloudFunctionsClient to completion with runBlocking and compares
 * the exact result values they return on a refusal.
 */
package com.fenlalin.nativo.firebase

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The licence server (the Cloud Functions stand-in) refuses; the client turns that into its refusal results. */
@RunWith(RobolectricTestRunner::class)
class CloudFunctionsClientTest {

    @Test
    fun validateActivationCodeReturnsTheServersRefusal() {
        val result = runBlocking {
            // A code and a map of device identifiers go in; the refusal comes back as an Error
            // carrying the server's message and INVALID_CODE.
            CloudFunctionsClient.validateActivationCode("FNL-ABCD-1234", mapOf("androidId" to "a1"))
        }
        assertEquals(ActivationResult.Error("El código de activación no es válido", "INVALID_CODE"), result)
    }

    @Test
    fun validateSubscriptionReturnsInvalidAskingForReactivation() {
        val result = runBlocking { CloudFunctionsClient.validateSubscription("device-hash") }
        assertEquals(
            ValidationResult.Invalid("No hay una suscripción activa para este dispositivo", requiresReactivation = true),
            result
        )
    }
}
