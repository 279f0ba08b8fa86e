/*
 * Checks that CallbackAdapter, depending on its constructor number, acts either as a parser for
 * XChaCha20-Poly1305 key records or as one of three text inclusion strategies.
 */
package app.core

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextInclusionStrategy
import java.security.GeneralSecurityException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CallbackAdapterTest {
    private val url = "type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key"
    /**
     * Fixed, recognisable key bytes, so the parsed key can be compared byte for byte.
     */
    private val key = ByteArray(32) { it.toByte() }

    private fun proto(version: Int, prefix: KeyPrefixType, id: Int?, typeUrl: String = url) =
        KeyProto(typeUrl, ByteString(byteArrayOf(8, version.toByte(), 26, 32) + key), prefix, id)

    @Test
    fun parseKeyChecksTypeAndVersionAndMapsPrefixTypes() {
        val parser = CallbackAdapter(0)
        // A foreign type URL is rejected with IllegalArgumentException, while a wrong version, an
        // UNKNOWN_PREFIX or a key value cut short throws GeneralSecurityException.
        assertThrows(IllegalArgumentException::class.java) { parser.parseKey(proto(0, KeyPrefixType.TINK, 1, "x")) }
        assertThrows(GeneralSecurityException::class.java) { parser.parseKey(proto(1, KeyPrefixType.TINK, 1)) }
        assertThrows(GeneralSecurityException::class.java) { parser.parseKey(proto(0, KeyPrefixType.UNKNOWN_PREFIX, 1)) }
        assertThrows(GeneralSecurityException::class.java) {
            parser.parseKey(KeyProto(url, ByteString(byteArrayOf(26, 32, 1)), KeyPrefixType.TINK, 1))
        }
        val expected = mapOf(
            KeyPrefixType.TINK to OutputPrefix.FIRST_PREFIX,
            KeyPrefixType.LEGACY to OutputPrefix.SECOND_PREFIX,
            KeyPrefixType.RAW to OutputPrefix.THIRD_PREFIX,
            KeyPrefixType.CRUNCHY to OutputPrefix.SECOND_PREFIX,
        )
        for ((type, prefix) in expected) {
            // RAW keys carry no id; all others carry one.
            val id = if (type == KeyPrefixType.RAW) null else 0x01020304
            val parsed = parser.parseKey(proto(0, type, id)) as XChaChaKey
            assertEquals(prefix, parsed.variant)
            assertArrayEquals(key, parsed.keyBytes.toByteArray())
        }
        val tink = parser.parseKey(proto(0, KeyPrefixType.TINK, 0x01020304)) as XChaChaKey
        assertArrayEquals(byteArrayOf(1, 1, 2, 3, 4), tink.outputPrefix)
    }

    @Test
    fun variantsSelectCenterOverlapAndContainment() {
        val a = Rect(0f, 0f, 10f, 10f)
        // Every pair overlaps, and in none does either rectangle contain the other; the third pair
        // is the second one reversed.
        val pairs = listOf(a to Rect(8f, 8f, 20f, 20f), a to Rect(4f, 4f, 20f, 20f), Rect(4f, 4f, 20f, 20f) to a)
        fun results(s: TextInclusionStrategy) = pairs.map { (n, t) -> s.isIncluded(n, t) }
        val expected = with(TextInclusionStrategy) { listOf(ContainsCenter, AnyOverlap, ContainsAll) }.map(::results)
        // Three distinct result lists prove that the pairs can tell the strategies apart.
        assertEquals(3, expected.toSet().size)
        // Numbers 0, 1 and 2 give ContainsCenter, AnyOverlap and ContainsAll, in that order.
        assertEquals(expected, (0..2).map { results(CallbackAdapter(it)) })
    }
}
