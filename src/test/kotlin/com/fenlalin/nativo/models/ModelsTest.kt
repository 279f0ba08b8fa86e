/*
 * Unit tests of the activation-code rules, the session token's timing and the device fingerprint
 * hash; they run without the Android runtime.
 */
package com.fenlalin.nativo.models

import app.core.DeviceFingerprint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest {

    @Test
    fun activationCodeFormatIsCheckedAndNormalised() {
        // A valid code is four groups of four separated by hyphens; lower case is accepted, while
        // three groups or a space in place of a hyphen are not.
        assertTrue(ActivationCodeValidator.isValidFormat("abcd-efgh-2345-6789"))
        assertFalse(ActivationCodeValidator.isValidFormat("ABCD-EFGH-2345"))
        assertFalse(ActivationCodeValidator.isValidFormat("ABCD EFGH-2345-6789"))
        // formatCode drops the existing hyphen, uppercases, and regroups the 16 characters in
        // fours; too few characters make it throw.
        assertEquals("ABCD-EFGH-2345-6789", ActivationCodeValidator.formatCode("ab-cdefgh23456789"))
        assertTrue(runCatching { ActivationCodeValidator.formatCode("ABC") }.isFailure)
        repeat(20) {
            val code = ActivationCodeValidator.generateMockCode()
            assertTrue(code, ActivationCodeValidator.isValidFormat(code))
            // Generated codes never contain I, O, 0 or 1.
            assertTrue(code, code.none { it in "IO01" })
        }
    }

    @Test
    fun usedOrMalformedActivationCodesAreInvalid() {
        assertTrue(ActivationCode("ABCD-EFGH-2345-6789", SubscriptionType.MONTHLY).isValid())
        // A used code is invalid even when its value is well formed.
        assertFalse(ActivationCode("ABCD-EFGH-2345-6789", SubscriptionType.MONTHLY, isUsed = true).isValid())
        assertFalse(ActivationCode("ABCD", SubscriptionType.YEARLY).isValid())
    }

    @Test
    fun sessionTokenExpiresAfterItsLifetimeAndRenewRestartsIt() {
        val now = System.currentTimeMillis()
        // The third time, 6 h 59 min back, counts as 6 whole hours since validation; the second,
        // an hour back, has already passed.
        val old = SessionToken(now - 7 * 3_600_000L, now - 3_600_000L, now - 7 * 3_600_000L + 60_000, 42L)
        assertTrue(old.isExpired())
        assertEquals(6L, old.hoursSinceValidation())
        // Renewing sets issue and validation to the same moment with a full lifetime, and keeps
        // the subscription end of 42.
        val renewed = old.renew()
        assertFalse(renewed.isExpired())
        assertEquals(SessionToken.TOKEN_LIFETIME_MS, renewed.expiresAt - renewed.issuedAt)
        assertEquals(renewed.issuedAt, renewed.lastValidatedAt)
        assertEquals(42L, renewed.subscriptionExpiresAt)
        assertFalse(SessionToken.create(99L).isExpired())
    }

    @Test
    fun fingerprintHashCoversOnlyIdSerialBoardAndDevice() {
        val fp = DeviceFingerprint("aid", "SER1", "Pixel", "Google", "board1", "dev1", 420, "1080x2400", "arm64-v8a")
        // The fixed digest pins the hash, so any change to its input or algorithm changes this
        // value.
        assertEquals("752faf9cd5f3b1c5826dbf497c435683a1a91417a582641fc4d9c91dbdc101ad", fp.computeHash())
        // The model and CPU ABI do not enter the hash.
        assertEquals(fp.computeHash(), fp.copy(buildModel = "Other", cpuAbi = "x86_64").computeHash())
    }
}
