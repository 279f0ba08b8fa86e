/*
 * Lets callers that pass every parameter explicitly, plus composer, change flags and a default
 * mask, reach the material3 Text, SegmentedButton, IconButton and
 * SegmentedButtonDefaults.itemShape. Each bridge builds a composable lambda around the real call
 * and runs it at once on the given composer with changed flags 0. For each forwarded parameter, a
 * set mask bit picks the composable's own default, and so does a null for modifier, style or
 * baseShape; otherwise the caller's value passes through.
 */
package app.core

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.SegmentedButtonColors
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.material3.IconButton as M3IconButton
import androidx.compose.material3.SegmentedButton as M3SegmentedButton
import androidx.compose.material3.Text as M3Text

// Plain functions with the lowered JVM parameter lists of the material3 composables that
// MainScreenLambdas calls in lowered form (parameters..., composer, changed flags, default mask).
// Each forwards to the real composable by invoking a @Composable lambda as (Composer, Int) -> Unit.
// A parameter whose bit is set in the default mask takes the composable's own default.

@Suppress("UNCHECKED_CAST")
private fun runComposable(composer: Composer, content: @Composable () -> Unit) =
    (content as (Composer, Int) -> Unit).invoke(composer, 0)

/** material3 Text (String overload): 17 parameters, then composer, changed, changed1, default. */
fun Text(
    text: String,
    modifier: Modifier?,
    color: Long,
    fontSize: Long,
    fontStyle: FontStyle?,
    fontWeight: FontWeight?,
    fontFamily: FontFamily?,
    letterSpacing: Long,
    textDecoration: TextDecoration?,
    textAlign: TextAlign?,
    lineHeight: Long,
    overflow: Int,
    softWrap: Boolean,
    maxLines: Int,
    minLines: Int,
    onTextLayout: ((TextLayoutResult) -> Unit)?,
    style: TextStyle?,
    composer: Composer,
    changed: Int,
    changed1: Int,
    default: Int,
) = runComposable(composer) {
    // Bit n matches the nth parameter from 0: bit 1 is modifier, 2 color, 4 fontStyle, 5
    // fontWeight, 9 textAlign, 12 to 14 softWrap, maxLines and minLines, and 16 style. Mask 0b110
    // gives the plain Modifier and Color.Unspecified. color arrives as a Color's packed Long and
    // is rebuilt from those bits.
    M3Text(
        text = text,
        modifier = if (default and 0b10 != 0 || modifier == null) Modifier else modifier,
        color = if (default and 0b100 != 0) Color.Unspecified else Color(color.toULong()),
        fontStyle = if (default and 0b10000 != 0) null else fontStyle,
        fontWeight = if (default and 0b100000 != 0) null else fontWeight,
        textAlign = if (default and 0b1000000000 != 0) null else textAlign,
        softWrap = if (default and (1 shl 12) != 0) true else softWrap,
        maxLines = if (default and (1 shl 13) != 0) Int.MAX_VALUE else maxLines,
        minLines = if (default and (1 shl 14) != 0) 1 else minLines,
        style = if (default and (1 shl 16) != 0 || style == null) androidx.compose.material3.LocalTextStyle.current else style,
    )
}

/** material3 SingleChoiceSegmentedButtonRowScope.SegmentedButton: scope, 10 parameters, composer, changed, changed1, default. */
fun SegmentedButton(
    scope: SingleChoiceSegmentedButtonRowScope,
    selected: Boolean,
    onClick: () -> Unit,
    shape: Shape,
    modifier: Modifier?,
    enabled: Boolean,
    colors: SegmentedButtonColors?,
    border: BorderStroke?,
    interactionSource: MutableInteractionSource?,
    icon: Function2<Composer?, Int?, Unit?>?,
    label: Function2<Composer?, Int?, Unit?>,
    composer: Composer,
    changed: Int,
    changed1: Int,
    default: Int,
) = runComposable(composer) {
    // The receiver scope is not counted in the mask, so bits start at selected: bit 3 is modifier
    // and bit 4 enabled.
    with(scope) {
        // The label lambda is invoked with the composer current inside the button and changed
        // flags 0.
        M3SegmentedButton(
            selected = selected,
            onClick = onClick,
            shape = shape,
            modifier = if (default and 0b1000 != 0 || modifier == null) Modifier else modifier,
            enabled = if (default and 0b10000 != 0) true else enabled,
            label = { label(currentComposer, 0) },
        )
    }
}

/** material3 IconButton: 6 parameters, composer, changed, default. */
fun IconButton(
    onClick: () -> Unit,
    modifier: Modifier?,
    enabled: Boolean,
    colors: IconButtonColors?,
    interactionSource: MutableInteractionSource?,
    content: Function2<Composer?, Int?, Unit?>,
    composer: Composer,
    changed: Int,
    default: Int,
) = runComposable(composer) {
    // Bit 1 is modifier and bit 2 enabled; the content lambda gets the current composer and flags
    // 0, as the segmented button's label does.
    M3IconButton(
        onClick = onClick,
        modifier = if (default and 0b10 != 0 || modifier == null) Modifier else modifier,
        enabled = if (default and 0b100 != 0) true else enabled,
        content = { content(currentComposer, 0) },
    )
}

/** SegmentedButtonDefaults.itemShape: index, count, baseShape, composer, changed, default. */
fun SegmentedButtonDefaults.itemShape(
    index: Int,
    count: Int,
    baseShape: CornerBasedShape?,
    composer: Composer,
    changed: Int,
    default: Int,
): Shape {
    var shape: Shape? = null
    // runComposable invokes the lambda before returning, so shape is set by the time it is read
    // below.
    runComposable(composer) {
        // Bit 2, or a null baseShape, uses the two-argument overload and its default base shape.
        shape = if (default and 0b100 != 0 || baseShape == null) SegmentedButtonDefaults.itemShape(index, count)
        else SegmentedButtonDefaults.itemShape(index, count, baseShape)
    }
    return shape!!
}
