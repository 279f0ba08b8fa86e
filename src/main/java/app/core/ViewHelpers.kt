/*
 * Provides small stateless helpers for Compose and Android views. They include path shortcuts that
 * append segments to a PathBuilder, integer-to-name mappings, conversions between a view's
 * visibility and a numeric state code, arithmetic and string-building helpers, and thin wrappers
 * over Compose runtime, inspector, reflection and logging calls. No function keeps state between
 * calls; each acts only on its arguments.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_FUNCTION_RETURN_TYPE")

package app.core

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionScopedCoroutineScopeCanceller
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawContext
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.platform.ValueElementSequence
import androidx.compose.ui.unit.Dp
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.MutablePropertyReference1Impl
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KMutableProperty1
import kotlinx.coroutines.CoroutineScope

/**
 * Adds two absolute segments and closes the subpath, then returns the builder's whole node list,
 * not just the new nodes.
 */
fun lineToTwiceAndClose(builder: PathBuilder, x1: Float, y1: Float, x2: Float, y2: Float): List<PathNode> {
    builder.lineTo(x1, y1)
    builder.lineTo(x2, y2)
    builder.close()
    return builder.nodes
}

fun scaleAndOffset(value: Int, factor: Int, divisor: Int, offset: Int): Int {
    // Integer division runs before the offset is added and truncates, so (7, 3, 2, 1) gives 21 / 2
    // = 10, then 11.
    return value * factor / divisor + offset
}

/**
 * Unmatched values yield the four-letter string "null", not a null reference.
 */
fun transportName(value: Int): String {
    return when (value) {
        1 -> "TLS"
        2 -> "PLAINTEXT"
        else -> "null"
    }
}

fun directionName(value: Int): String {
    return when (value) {
        1 -> "INBOUND"
        2 -> "OUTBOUND"
        else -> "null"
    }
}

// State index 0 removes the view from its parent; 1, 2 and 3 make it visible, gone or invisible.
fun applyViewState(state: Int, view: View) {
    when (Outlines.ordinalOf(state)) {
        0 -> {
            // The nullable cast makes removing an already detached view a no-op.
            val parent = view.parent as ViewGroup?
            if (parent != null) {
                parent.removeView(view)
            }
        }
        1 -> {
            view.visibility = View.VISIBLE
        }
        2 -> {
            view.visibility = View.GONE
        }
        3 -> {
            view.visibility = View.INVISIBLE
        }
    }
}

fun stateFromVisibility(visibility: Int): Int {
    return when (visibility) {
        // Any value other than these three View constants throws, with the value included in the
        // message.
        View.VISIBLE -> 2
        View.INVISIBLE -> 4
        View.GONE -> 3
        else -> throw IllegalArgumentException(Outlines.appendInt(visibility, "Unknown visibility "))
    }
}

fun stateOfView(view: View): Int {
    // A fully transparent view that is still VISIBLE reports 4, the same code as INVISIBLE.
    if (view.alpha == 0.0f && view.visibility == View.VISIBLE) {
        return 4
    }
    return stateFromVisibility(view.visibility)
}

fun mulAddMul(value: Float, factor: Float, offset: Float, scale: Float): Float {
    // For example, (2, 3, 1, 0.5) gives (6 + 1) * 0.5 = 3.5.
    return (value * factor + offset) * scale
}

fun hashWithDp(hash: Int, multiplier: Int, dp: Float): Int {
    // The hash is added before multiplying, and Int overflow wraps silently.
    return (Dp(dp).hashCode() + hash) * multiplier
}

fun hashWithInt(value: Int, hash: Int, multiplier: Int): Int {
    return (value.hashCode() + hash) * multiplier
}

fun sumWithSize(value: Int, first: Int, second: Int, third: Int): Int {
    return IntSizes.sizeOf(value) + first + second + third
}

fun checkedLength(sequence: CharSequence, sequenceName: String, function: Function1<*, *>, functionName: String): Int {
    // Both checks throw if an argument is null, naming it by the given string; the function is
    // only checked and never called.
    Intrinsics.checkNotNullParameter(sequence, sequenceName)
    Intrinsics.checkNotNullParameter(function, functionName)
    return sequence.length
}

fun multiplyUnsigned(value: Long, factor: Long): Long {
    // The unsigned product has the same 64-bit pattern as a signed one, so (-1, 2) returns -2.
    return (value.toULong() * factor.toULong()).toLong()
}

fun rememberCanceller(scope: CoroutineScope, composer: Composer): CompositionScopedCoroutineScopeCanceller {
    val canceller = CompositionScopedCoroutineScopeCanceller(scope)
    // The canceller is stored in the composer's current remembered slot so it lives as long as
    // that slot.
    composer.updateRememberedValue(canceller)
    return canceller
}

fun setDpProperty(value: Float, sequence: ValueElementSequence, name: String, info: InspectorInfo): ValueElementSequence {
    sequence.set(name, Dp(value))
    return info.properties
}

fun applyToCharAt(sequence: CharSequence, index: Int, function: (Char) -> Any?): Any? {
    // An index outside the sequence throws before the function runs.
    return function(sequence[index])
}

fun appendLong(prefix: String, value: Long): String {
    return StringBuilder(prefix).append(value).toString()
}

fun concat(first: String, second: String): String {
    return first + second
}

fun appendTwoInts(prefix: String, first: Int, second: Int, separator: String, suffix: String): StringBuilder {
    // For example, ("(", 3, 4, ", ", ")") builds "(3, 4)".
    return StringBuilder(prefix).append(first).append(separator).append(second).append(suffix)
}

fun concatFive(first: String, second: String, third: String, fourth: String, fifth: String): StringBuilder {
    return StringBuilder(first).append(second).append(third).append(fourth).append(fifth)
}

fun putNewList(map: MutableMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
    val list = ArrayList<Any?>()
    // Any list already stored under the key is replaced, not merged.
    map.put(key, list)
    return list
}

fun checkedIterator(sequence: Sequence<*>, sequenceName: String, function: Function1<*, *>, functionName: String): Iterator<*> {
    Intrinsics.checkNotNullParameter(sequence, sequenceName)
    Intrinsics.checkNotNullParameter(function, functionName)
    return sequence.iterator()
}

fun relativeLinesAndClose(builder: PathBuilder, dx1: Float, dy1: Float, dx2: Float, dy2: Float): List<PathNode> {
    builder.lineToRelative(dx1, dy1)
    builder.lineToRelative(dx2, dy2)
    builder.close()
    return builder.nodes
}

fun mutableProperty(owner: Class<*>, name: String, signature: String, flags: Int): KMutableProperty1<*, *> {
    return Reflection.mutableProperty1(MutablePropertyReference1Impl(owner, name, signature, flags))
}

fun appendColor(color: Long, suffix: String, builder: StringBuilder) {
    // The Long bits are reinterpreted as the packed ULong value of a Color.
    builder.append(Color(color.toULong()).toString())
    builder.append(suffix)
}

fun restoreAndResize(context: DrawContext, size: Long) {
    // The restore must be paired with an earlier save on the same canvas.
    context.canvas.restore()
    context.size = Size(size)
}

fun lineVerticalAndClose(builder: PathBuilder, x: Float, y: Float, dy: Float) {
    builder.lineTo(x, y)
    builder.verticalLineToRelative(dy)
    builder.close()
}

fun moveHorizontalVertical(builder: PathBuilder, x: Float, y: Float, dx: Float, dy: Float) {
    // Starts a new subpath and leaves it open, unlike the helpers above that close theirs.
    builder.moveTo(x, y)
    builder.horizontalLineToRelative(dx)
    builder.verticalLineToRelative(dy)
}

fun logError(message: String, detail: String, tag: String) {
    // The message and detail are joined with no separator and logged at error level.
    Log.e(tag, StringBuilder(message).append(detail).toString())
}

fun sumWithLength(value: Int, first: Int, second: Int, third: Int): Int {
    return IntLengths.lengthOf(value) + first + second + third
}
