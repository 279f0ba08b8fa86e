/*
 * Bundles several unrelated callbacks into one class. The variant field picks the behavior of
 * isIncluded and then, while parseKey, filter, onFailure and ignoreFailure ignore it. parseKey
 * turns a serialized key record into an XChaChaKey after checking its type URL, version and output
 * prefix. filter leaves text unchanged, onFailure logs, and ignoreFailure does nothing.
 */
package app.core

import android.util.Log
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextInclusionStrategy
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.core.Transaction
import com.google.firebase.firestore.util.Util
import java.security.GeneralSecurityException

class CallbackAdapter(@JvmField val variant: Int) : TextInclusionStrategy, Continuation<Any?, Any?>, KeySerializationParser, OnFailureListener, ErrorListener, VisualTransformation, ExceptionHandler {
    /**
     * variant 0 selects ContainsCenter, 1 selects AnyOverlap, and any other value selects ContainsAll.
     */
    override fun isIncluded(nodeBoundsInRoot: Rect, textBoundsInRoot: Rect): Boolean {
        return when (variant) {
            0 -> TextInclusionStrategy.ContainsCenter.isIncluded(nodeBoundsInRoot, textBoundsInRoot)
            1 -> TextInclusionStrategy.AnyOverlap.isIncluded(nodeBoundsInRoot, textBoundsInRoot)
            else -> TextInclusionStrategy.ContainsAll.isIncluded(nodeBoundsInRoot, textBoundsInRoot)
        }
    }

    @Throws(GeneralSecurityException::class)
    override fun parseKey(serialization: KeyProtoBase): KeyInfo {
        // The cast throws ClassCastException for any KeyProtoBase that is not a KeyProto.
        val proto = serialization as KeyProto
        if (proto.typeUrl != "type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key") {
            // A wrong type URL is reported as IllegalArgumentException, not as the declared
            // GeneralSecurityException.
            throw IllegalArgumentException("Wrong type URL in call to XChaCha20Poly1305Parameters.parseParameters")
        }
        try {
            val parsedKey: ParsedKey = ParsedKey.parseFrom(proto.value, ExtensionRegistries.get())
            if (parsedKey.version() != 0) {
                throw GeneralSecurityException("Only version 0 keys are accepted")
            }
            val prefixType: KeyPrefixType? = proto.outputPrefixType
            // The mapping goes by enum ordinal: 1, 2 and 3 map to the first, second and third
            // prefix, 4 also maps to SECOND_PREFIX, and ordinal 0 or any ordinal above 4 throws. A
            // null prefix type fails earlier, at the non-null assertion.
            val outputPrefixType = when (prefixType!!.ordinal) {
                1 -> {
                    OutputPrefix.FIRST_PREFIX
                }

                2 -> {
                    OutputPrefix.SECOND_PREFIX
                }

                3 -> {
                    OutputPrefix.THIRD_PREFIX
                }

                4 -> {
                    OutputPrefix.SECOND_PREFIX
                }

                else -> throw GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.label())
            }
            return XChaChaKey.create(
                outputPrefixType,
                SecretKeyBytes(ByteUtil.copy(parsedKey.keyData().toByteArray())),
                proto.idRequirement
            )
        } catch (e: InvalidProtocol) {
            // Malformed protobuf bytes reach callers only as GeneralSecurityException.
            throw GeneralSecurityException("Parsing XChaCha20Poly1305Key failed")
        }
    }

    override fun filter(string: AnnotatedString): TransformedText {
        // The None transformation returns the text as is, with an identity offset mapping.
        return VisualTransformation.None.filter(string)
    }

    override fun onFailure(e: Exception) {
        // Failures are only logged with their stack trace; nothing is retried or rethrown.
        Log.e("TripProcessor", "Failed to save trip", e)
    }

    /**
     * variant 3 continues through Transaction.lookupResult; every other variant uses Util.dropResult.
     */
    override fun then(task: Task<Any?>): Any? {
        when (variant) {
            3 -> {
                return Transaction.lookupResult(task)
            }

            else -> {
                return Util.dropResult(task)
            }
        }
    }

    override fun ignoreFailure(e: Exception) {
        // Ignore
    }
}
