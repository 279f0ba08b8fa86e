/*
 * Parses serialized XChaCha20-Poly1305 keys into key objects. A KeyProto carries the key message
 * bytes, and ParsedKey.parseFrom reads them as protobuf wire format, keeping field 1 as the
 * version and field 3 as the key. XChaChaKey.create checks the key length and builds the
 * ciphertext prefix from the prefix variant and id. ByteString and SecretKeyBytes copy arrays on
 * the way in and out, so a caller's later writes never reach a stored key.
 */
package app.core

import java.io.IOException
import java.security.GeneralSecurityException

/** Turns a serialized key ([KeyProtoBase]) into a key object. */
interface KeySerializationParser {
    @Throws(GeneralSecurityException::class)
    fun parseKey(serialization: KeyProtoBase): KeyInfo
}

/** Any serialized key or parameters record a [KeySerializationParser] may be given. */
interface KeyProtoBase

/** A parsed key. */
interface KeyInfo

/** Told of a failure. */
interface ErrorListener {
    fun onFailure(e: Exception)
}

/** Takes a failure that is not passed on. */
interface ExceptionHandler {
    fun ignoreFailure(e: Exception)
}

/** Immutable bytes. */
class ByteString(bytes: ByteArray) {
    /**
     * This copy, and the one toByteArray returns, keep callers from sharing the stored array.
     */
    private val bytes = bytes.copyOf()

    fun toByteArray(): ByteArray = bytes.copyOf()
}

/** A serialized key: its type URL, the key message bytes ([value]), its prefix type and id. */
class KeyProto(
    @JvmField val typeUrl: String,
    @JvmField val value: ByteString,
    @JvmField val outputPrefixType: KeyPrefixType?,
    @JvmField val idRequirement: Int?
) : KeyProtoBase

/** How ciphertexts of a serialized key are prefixed; the order of the constants is the wire order. */
enum class KeyPrefixType {
    UNKNOWN_PREFIX,
    TINK,
    LEGACY,
    RAW,
    CRUNCHY;

    fun label(): String = name
}

/** The prefix variant of a parsed key: a 0x01 + id prefix, a 0x00 + id prefix, or none. */
enum class OutputPrefix {
    FIRST_PREFIX,
    SECOND_PREFIX,
    THIRD_PREFIX
}

/** A malformed key message. */
class InvalidProtocol(message: String) : IOException(message)

/** The registry of message extensions used while parsing; keys use none. */
class ExtensionRegistries private constructor() {
    companion object {
        /**
         * The private constructor leaves get() as the only way to an instance, so every caller
         * shares this one.
         */
        private val EMPTY = ExtensionRegistries()

        @JvmStatic
        fun get(): ExtensionRegistries = EMPTY
    }
}

/** The XChaCha20-Poly1305 key message: field 1 is the version, field 3 the key bytes. */
class ParsedKey private constructor(private val version: Int, private val keyData: ByteString) {
    fun version(): Int = version

    fun keyData(): ByteString = keyData

    companion object {
        @JvmStatic
        @Throws(InvalidProtocol::class)
        fun parseFrom(data: ByteString, registry: ExtensionRegistries): ParsedKey {
            val bytes = data.toByteArray()
            var pos = 0
            // Reads a base-128 varint, seven bits per byte with the low group first, for as long
            // as the top bit stays set; bytes 0x96 0x01 give 22 + (1 shl 7) = 150.
            fun varint(): Long {
                var result = 0L
                var shift = 0
                // Shifts 0 to 63 allow at most ten bytes; a tenth byte still marked to continue
                // throws Malformed varint.
                while (shift < 64) {
                    if (pos >= bytes.size) throw InvalidProtocol("Truncated message")
                    val b = bytes[pos++].toInt()
                    result = result or ((b and 0x7f).toLong() shl shift)
                    if (b and 0x80 == 0) return result
                    shift += 7
                }
                throw InvalidProtocol("Malformed varint")
            }
            fun skip(count: Long) {
                // A negative count, as from a varint at or above 2^63, or a count that reaches
                // past the end throws before pos moves.
                if (count < 0 || count > bytes.size - pos) throw InvalidProtocol("Truncated message")
                pos += count.toInt()
            }
            var version = 0
            // With no field 1 or 3, version stays 0 and the key stays empty, which
            // XChaChaKey.create's 32-byte check rejects.
            var key = ByteArray(0)
            while (pos < bytes.size) {
                // The low three bits are the wire type and the rest the field number; tag 0x1a is
                // field 3, wire type 2.
                val tag = varint().toInt()
                val field = tag ushr 3
                // The group wire types 3 and 4, and the values 6 and 7, reach else and throw.
                when (tag and 7) {
                    0 -> {
                        val v = varint()
                        // Other varint fields are read and dropped, so unknown fields don't fail
                        // the parse; a repeated field 1 keeps its last value.
                        if (field == 1) version = v.toInt()
                    }
                    // Fixed 64-bit fields (type 1) and 32-bit fields (type 5) are skipped unread.
                    1 -> skip(8)
                    2 -> {
                        val length = varint()
                        // skip checks the length first, so the copy below reads only bytes that
                        // exist, namely the length bytes just passed; a repeated field 3 keeps the
                        // last one.
                        skip(length)
                        if (field == 3) key = bytes.copyOfRange(pos - length.toInt(), pos)
                    }
                    5 -> skip(4)
                    else -> throw InvalidProtocol("Invalid wire type")
                }
            }
            return ParsedKey(version, ByteString(key))
        }
    }
}

/** Secret key material. */
class SecretKeyBytes(bytes: ByteArray) {
    private val bytes = bytes.copyOf()

    val size: Int
        get() = bytes.size

    fun toByteArray(): ByteArray = bytes.copyOf()
}

object ByteUtil {
    @JvmStatic
    fun copy(bytes: ByteArray): ByteArray = bytes.copyOf()
}

/** An XChaCha20-Poly1305 key: 32 key bytes, its prefix variant and the id its prefix carries. */
class XChaChaKey private constructor(
    @JvmField val variant: OutputPrefix,
    @JvmField val keyBytes: SecretKeyBytes,
    @JvmField val idRequirement: Int?,
    @JvmField val outputPrefix: ByteArray
) : KeyInfo {
    companion object {
        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun create(variant: OutputPrefix, keyBytes: SecretKeyBytes, idRequirement: Int?): XChaChaKey {
            if (keyBytes.size != 32) {
                throw GeneralSecurityException("XChaCha20Poly1305 key must be 32 bytes, not " + keyBytes.size)
            }
            // The id must be present for FIRST_PREFIX and SECOND_PREFIX and absent for
            // THIRD_PREFIX; a mismatch throws here, so the !! below never meets null.
            if ((variant == OutputPrefix.THIRD_PREFIX) != (idRequirement == null)) {
                throw GeneralSecurityException("An id requirement goes with a prefix, and only with a prefix")
            }
            val prefix = when (variant) {
                OutputPrefix.THIRD_PREFIX -> ByteArray(0)
                else -> {
                    val id = idRequirement!!
                    // A marker byte, 1 for FIRST_PREFIX and 0 for SECOND_PREFIX, then the id
                    // big-endian; id 258 under FIRST_PREFIX gives 01 00 00 01 02.
                    byteArrayOf(
                        if (variant == OutputPrefix.FIRST_PREFIX) 1 else 0,
                        (id ushr 24).toByte(), (id ushr 16).toByte(), (id ushr 8).toByte(), id.toByte()
                    )
                }
            }
            return XChaChaKey(variant, keyBytes, idRequirement, prefix)
        }
    }
}
