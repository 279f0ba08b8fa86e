/*
 * Runs the body of one of several composable lambdas through a single Function3 object. caseId,
 * fixed at construction, chooses the body, and instance carries the one captured value that body
 * needs: a MutableState, or in the fallback case a click callback. Each call receives a row scope,
 * the current Composer and an Int of change flags, may skip its whole body, and otherwise emits
 * SegmentedButtons, a Text or an IconButton between optional trace events. Segmented rows remember
 * one click handler per button, each in its own replace group, so handlers keep their identity
 * across recompositions.
 */
package app.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Holder de las lambdas de MainScreen (MainActivity.kt). Cada caso recibe
 * un scope distinto:
 *
 *   - caseId 0: SingleChoiceSegmentedButtonRowScope (ColorMode)
 *   - caseId 1: SingleChoiceSegmentedButtonRowScope (EARNINGS / PRICE_KM / BALANCED)
 *   - caseId 2: SingleChoiceSegmentedButtonRowScope (EARNINGS / PRICE_KM / BALANCED)
 *   - caseId 3: SingleChoiceSegmentedButtonRowScope (EARNINGS / PRICE_KM / BALANCED)
 *   - caseId 4: SingleChoiceSegmentedButtonRowScope (izquierda/derecha)
 *   - caseId 5: RowScope (botón Overlay permission)
 *   - caseId 6: RowScope (botón Accessibility service)
 *   - otro valor: RowScope (IconButton de TopAppBar)
 */
class MainScreenLambdas(
    @JvmField val instance: Any,
    @JvmField val caseId: Int,
) : Function3<Any, Any, Any, Any> {

    /**
     * invoke is the Function3 entry point. p1 must be the scope the chosen case expects, p2 a
     * Composer and p3 a Number holding the change flags; any other types make the casts below
     * throw ClassCastException. The unchecked-cast suppression covers the generic casts on
     * instance and on the label lambdas. Because of erasure, their type arguments are not checked
     * at the cast itself.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(p1: Any, p2: Any, p3: Any): Any {
        // caseId never changes after construction, so a given object always runs the same branch.
        // A wrong pairing of caseId and instance fails only when that branch casts instance. Any
        // value outside 0 to 6, including negatives, falls to the else branch.
        when (caseId) {

            // ─── SingleChoiceSegmentedButtonRowScope: ColorMode ────────────────
            0 -> {
                // scope is both the receiver every SegmentedButton in this row needs and the value
                // composer.changed compares with the one stored on the previous composition.
                val scope = p1 as SingleChoiceSegmentedButtonRowScope
                val composer = p2 as Composer
                // p3 arrives boxed; going through Number accepts any numeric box before toInt.
                val changed = (p3 as Number).toInt()
                // When the incoming flags don't yet say whether the scope changed, ask the
                // composer and merge the answer into dirty. Both the skip test below and the
                // flags forwarded to every SegmentedButton read this merged value, not the raw
                // changed.
                val dirty = if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
                // Worked through: changed = 16 with an unchanged scope gives dirty = 18, and 18
                // and 19 = 18, so the body is skipped when the composer reports skipping. If the
                // scope did change, dirty = 20, and 20 and 19 = 16, so the buttons are emitted
                // again. With changed = 0, dirty is 2 or 4 and never passes.
                if ((dirty and 19) == 18 && composer.skipping == true) {
                    // skipToGroupEnd keeps the previously emitted buttons. Returning right after
                    // it, before traceEventStart, means the skip path never opens a trace section.
                    composer.skipToGroupEnd()
                    return Unit
                }
                // The section opened here is closed by the second isTraceInProgress check after
                // the last button, so both buttons fall inside it.
                if (isTraceInProgress()) {
                    traceEventStart(
                        2066485819,
                        dirty,
                        -1,
                        "com.fenlalin.nativo.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:763)"
                    )
                }
                // The cast checks only for MutableState, not for the ColorMode type argument.
                // Reading state.value during composition records the read, so a later write to the
                // state makes this body run again.
                val state = instance as MutableState<ColorMode>
                // Selection is a plain equality test per button. A ColorMode matched by neither
                // test leaves both buttons unselected.
                val earningsOnlySelected = state.value == ColorMode.EARNINGS_ONLY
                // Each button's handler lives in its own replace group with a distinct key, which
                // keeps the two remembered slots apart.
                composer.startReplaceGroup(-1051945998)
                // rememberedValue returns Composer.Empty only when this slot holds nothing yet,
                // which happens on the first composition of this group. Later passes get back the
                // same StateSetter object, so the handler passed to SegmentedButton keeps one
                // identity.
                var earningsOnlyRemembered = composer.rememberedValue()
                if (earningsOnlyRemembered === Composer.Empty) {
                    // Built from state and 15 and stored once. It keeps the state object it was
                    // created with for as long as the slot lives, even if a different instance
                    // arrives later.
                    earningsOnlyRemembered = StateSetter(state, 15)
                    composer.updateRememberedValue(earningsOnlyRemembered)
                }
                // The remembered value is typed Any, so it is cast to the no-argument callback
                // SegmentedButton takes.
                val onEarningsOnlyClick = earningsOnlyRemembered as Function0<Unit>
                // Closing the group here, before SegmentedButton runs, keeps the button's own
                // groups from nesting inside the handler's group.
                composer.endReplaceGroup()
                // itemShape takes the button's position and the row size, here 0 of 2. Adding or
                // removing a button means updating the count on every item in the row, or the
                // outer corners land on the wrong buttons. Only the scope bits of dirty are
                // forwarded.
                SegmentedButton(scope, earningsOnlySelected, onEarningsOnlyClick, SegmentedButtonDefaults.itemShape(0, 2, null, composer, 3126, 4), null, false, null, null, null, null, MainScreenLabels.earningsOnlyLabel as Function2<Composer?, Int?, Unit?>, composer, (dirty and 14) or 384, 6, 504)
                // EARNINGS_ONLY and PRICE_KM_ONLY are different constants, so at most one of the
                // two buttons is selected at a time.
                val priceKmOnlySelected = state.value == ColorMode.PRICE_KM_ONLY
                composer.startReplaceGroup(-1051932494)
                var priceKmOnlyRemembered = composer.rememberedValue()
                if (priceKmOnlyRemembered === Composer.Empty) {
                    priceKmOnlyRemembered = StateSetter(state, 16)
                    composer.updateRememberedValue(priceKmOnlyRemembered)
                }
                val onPriceKmOnlyClick = priceKmOnlyRemembered as Function0<Unit>
                composer.endReplaceGroup()
                // The last button in the row takes index 1 of 2, so it gets the trailing outer
                // corners. Its flags come from the same merged dirty as the first button's: for
                // dirty = 20, both receive 20 and 14 = 4, or 384 = 388.
                SegmentedButton(
                    scope,
                    priceKmOnlySelected,
                    onPriceKmOnlyClick,
                    SegmentedButtonDefaults.itemShape(1, 2, null, composer, 3126, 4),
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    MainScreenLabels.priceKmOnlyLabel as Function2<Composer?, Int?, Unit?>,
                    composer,
                    (dirty and 14) or 384,
                    6,
                    504
                )
                // Closes the trace section opened above; the skip path returns before reaching
                // either call.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }

            // ─── SingleChoiceSegmentedButtonRowScope: EARNINGS / PRICE_KM / BALANCED
            1 -> {
                // Cases 1, 2 and 3 share this shape: a three-button row driven by a String state.
                // They differ only in trace key, group keys, StateSetter numbers and labels.
                val scope = p1 as SingleChoiceSegmentedButtonRowScope
                val composer = p2 as Composer
                val changed = (p3 as Number).toInt()
                // Same merge as case 0. For example, changed = 0 with a changed scope gives dirty
                // = 4, which fails the skip test below because 4 and 19 = 4.
                val dirty = if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
                if ((dirty and 19) == 18 && composer.skipping == true) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                if (isTraceInProgress()) {
                    traceEventStart(
                        -2044362145,
                        dirty,
                        -1,
                        "com.fenlalin.nativo.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:913)"
                    )
                }
                // The state holds plain strings, so matching is exact and case-sensitive. A value
                // such as "earnings", or any string other than the three tested, selects none of
                // the buttons.
                val state = instance as MutableState<String>
                val earningsSelected = state.value == "EARNINGS"
                // Each of the three handler groups in this row has its own key, so the three
                // remembered handlers never share a slot.
                composer.startReplaceGroup(-1061363947)
                var earningsRemembered = composer.rememberedValue()
                if (earningsRemembered === Composer.Empty) {
                    // This row's handlers are built with 17, 18 and 19; each number travels with
                    // the state into its StateSetter.
                    earningsRemembered = StateSetter(state, 17)
                    composer.updateRememberedValue(earningsRemembered)
                }
                val onEarningsClick = earningsRemembered as Function0<Unit>
                composer.endReplaceGroup()
                // itemShape(0, 3, ...) puts this button first of three, giving it the leading
                // outer corners. All three items must use the same count of 3.
                SegmentedButton(scope, earningsSelected, onEarningsClick, SegmentedButtonDefaults.itemShape(0, 3, null, composer, 3126, 4), null, false, null, null, null, null, MainScreenLabels.secondRowEarningsLabel as Function2<Composer?, Int?, Unit?>, composer, (dirty and 14) or 384, 6, 504)
                // Compared against the same state value as the first button, so when the value is
                // "PRICE_KM" only this button is highlighted.
                val priceKmSelected = state.value == "PRICE_KM"
                composer.startReplaceGroup(-1061351627)
                var priceKmRemembered = composer.rememberedValue()
                if (priceKmRemembered === Composer.Empty) {
                    priceKmRemembered = StateSetter(state, 18)
                    composer.updateRememberedValue(priceKmRemembered)
                }
                val onPriceKmClick = priceKmRemembered as Function0<Unit>
                composer.endReplaceGroup()
                SegmentedButton(
                    scope,
                    priceKmSelected,
                    onPriceKmClick,
                    SegmentedButtonDefaults.itemShape(1, 3, null, composer, 3126, 4),
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    MainScreenLabels.secondRowPriceKmLabel as Function2<Composer?, Int?, Unit?>,
                    composer,
                    (dirty and 14) or 384,
                    6,
                    504
                )
                // BALANCED is the third and last position, index 2 of 3, so its button takes the
                // trailing outer corners.
                val balancedSelected = state.value == "BALANCED"
                composer.startReplaceGroup(-1061339339)
                var balancedRemembered = composer.rememberedValue()
                if (balancedRemembered === Composer.Empty) {
                    balancedRemembered = StateSetter(state, 19)
                    composer.updateRememberedValue(balancedRemembered)
                }
                val onBalancedClick = balancedRemembered as Function0<Unit>
                composer.endReplaceGroup()
                SegmentedButton(
                    scope,
                    balancedSelected,
                    onBalancedClick,
                    SegmentedButtonDefaults.itemShape(2, 3, null, composer, 3126, 4),
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    MainScreenLabels.secondRowBalancedLabel as Function2<Composer?, Int?, Unit?>,
                    composer,
                    (dirty and 14) or 384,
                    6,
                    504
                )
                // Ends the trace section for this row once all three buttons are emitted.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }

            // ─── SingleChoiceSegmentedButtonRowScope: EARNINGS / PRICE_KM / BALANCED
            2 -> {
                // Same three-button layout as case 1, with its own handlers built from 20 to 22
                // and the thirdRow labels.
                val scope = p1 as SingleChoiceSegmentedButtonRowScope
                val composer = p2 as Composer
                val changed = (p3 as Number).toInt()
                // The merged dirty feeds both the skip test and every button's flags, as in case
                // 0.
                val dirty = if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
                if ((dirty and 19) == 18 && composer.skipping == true) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                if (isTraceInProgress()) {
                    traceEventStart(
                        507547710,
                        dirty,
                        -1,
                        "com.fenlalin.nativo.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:951)"
                    )
                }
                // Whatever MutableState<String> is passed as instance drives this row; its current
                // value decides which of the three buttons is highlighted.
                val state = instance as MutableState<String>
                val earningsSelected = state.value == "EARNINGS"
                composer.startReplaceGroup(-1061286573)
                var earningsRemembered = composer.rememberedValue()
                if (earningsRemembered === Composer.Empty) {
                    // Created only on the first composition of this slot. Built with 20, it is a
                    // separate handler from case 1's, which uses 17.
                    earningsRemembered = StateSetter(state, 20)
                    composer.updateRememberedValue(earningsRemembered)
                }
                val onEarningsClick = earningsRemembered as Function0<Unit>
                composer.endReplaceGroup()
                // First of three again: leading corners, and the flags are derived from this
                // call's dirty.
                SegmentedButton(scope, earningsSelected, onEarningsClick, SegmentedButtonDefaults.itemShape(0, 3, null, composer, 3126, 4), null, false, null, null, null, null, MainScreenLabels.thirdRowEarningsLabel as Function2<Composer?, Int?, Unit?>, composer, (dirty and 14) or 384, 6, 504)
                val priceKmSelected = state.value == "PRICE_KM"
                composer.startReplaceGroup(-1061274381)
                var priceKmRemembered = composer.rememberedValue()
                if (priceKmRemembered === Composer.Empty) {
                    priceKmRemembered = StateSetter(state, 21)
                    composer.updateRememberedValue(priceKmRemembered)
                }
                val onPriceKmClick = priceKmRemembered as Function0<Unit>
                composer.endReplaceGroup()
                SegmentedButton(
                    scope,
                    priceKmSelected,
                    onPriceKmClick,
                    SegmentedButtonDefaults.itemShape(1, 3, null, composer, 3126, 4),
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    MainScreenLabels.thirdRowPriceKmLabel as Function2<Composer?, Int?, Unit?>,
                    composer,
                    (dirty and 14) or 384,
                    6,
                    504
                )
                // The third comparison. If the string matches none of the three, the row shows
                // nothing selected.
                val balancedSelected = state.value == "BALANCED"
                composer.startReplaceGroup(-1061262221)
                var balancedRemembered = composer.rememberedValue()
                if (balancedRemembered === Composer.Empty) {
                    // Stored once; later recompositions reuse this handler rather than building a
                    // new StateSetter.
                    balancedRemembered = StateSetter(state, 22)
                    composer.updateRememberedValue(balancedRemembered)
                }
                val onBalancedClick = balancedRemembered as Function0<Unit>
                composer.endReplaceGroup()
                SegmentedButton(
                    scope,
                    balancedSelected,
                    onBalancedClick,
                    SegmentedButtonDefaults.itemShape(2, 3, null, composer, 3126, 4),
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    MainScreenLabels.thirdRowBalancedLabel as Function2<Composer?, Int?, Unit?>,
                    composer,
                    (dirty and 14) or 384,
                    6,
                    504
                )
                // Closes this row's trace section; the skip path skipped both the start and this
                // end.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }

            // ─── SingleChoiceSegmentedButtonRowScope: EARNINGS / PRICE_KM / BALANCED
            3 -> {
                // Same structure again, with handlers built from 26 to 28 and the firstRow labels.
                val scope = p1 as SingleChoiceSegmentedButtonRowScope
                val composer = p2 as Composer
                val changed = (p3 as Number).toInt()
                // If changed already carries a scope answer, composer.changed is not asked. For
                // example, 18 and 6 = 2, so dirty stays 18, and with skipping on this row is
                // skipped.
                val dirty = if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
                if ((dirty and 19) == 18 && composer.skipping == true) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                if (isTraceInProgress()) {
                    traceEventStart(
                        -2069006986,
                        dirty,
                        -1,
                        "com.fenlalin.nativo.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:882)"
                    )
                }
                // As in cases 1 and 2, the String type argument is not checked by the cast.
                val state = instance as MutableState<String>
                val earningsSelected = state.value == "EARNINGS"
                composer.startReplaceGroup(-1061431916)
                var earningsRemembered = composer.rememberedValue()
                if (earningsRemembered === Composer.Empty) {
                    // Built once per slot from the state and 26; its identity then stays fixed for
                    // the button it serves.
                    earningsRemembered = StateSetter(state, 26)
                    composer.updateRememberedValue(earningsRemembered)
                }
                val onEarningsClick = earningsRemembered as Function0<Unit>
                composer.endReplaceGroup()
                // Leading button of three, labelled from firstRowEarningsLabel.
                SegmentedButton(scope, earningsSelected, onEarningsClick, SegmentedButtonDefaults.itemShape(0, 3, null, composer, 3126, 4), null, false, null, null, null, null, MainScreenLabels.firstRowEarningsLabel as Function2<Composer?, Int?, Unit?>, composer, (dirty and 14) or 384, 6, 504)
                val priceKmSelected = state.value == "PRICE_KM"
                composer.startReplaceGroup(-1061419660)
                var priceKmRemembered = composer.rememberedValue()
                if (priceKmRemembered === Composer.Empty) {
                    priceKmRemembered = StateSetter(state, 27)
                    composer.updateRememberedValue(priceKmRemembered)
                }
                val onPriceKmClick = priceKmRemembered as Function0<Unit>
                composer.endReplaceGroup()
                SegmentedButton(
                    scope,
                    priceKmSelected,
                    onPriceKmClick,
                    SegmentedButtonDefaults.itemShape(1, 3, null, composer, 3126, 4),
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    MainScreenLabels.firstRowPriceKmLabel as Function2<Composer?, Int?, Unit?>,
                    composer,
                    (dirty and 14) or 384,
                    6,
                    504
                )
                // Last of the three checks; the three strings are distinct, so at most one button
                // is selected.
                val balancedSelected = state.value == "BALANCED"
                composer.startReplaceGroup(-1061407436)
                var balancedRemembered = composer.rememberedValue()
                if (balancedRemembered === Composer.Empty) {
                    balancedRemembered = StateSetter(state, 28)
                    composer.updateRememberedValue(balancedRemembered)
                }
                val onBalancedClick = balancedRemembered as Function0<Unit>
                composer.endReplaceGroup()
                SegmentedButton(
                    scope,
                    balancedSelected,
                    onBalancedClick,
                    SegmentedButtonDefaults.itemShape(2, 3, null, composer, 3126, 4),
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    MainScreenLabels.firstRowBalancedLabel as Function2<Composer?, Int?, Unit?>,
                    composer,
                    (dirty and 14) or 384,
                    6,
                    504
                )
                // Ends the trace section after the third button.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }

            // ─── SingleChoiceSegmentedButtonRowScope: izquierda/derecha ────────
            4 -> {
                // A two-button row driven by a String state, with SideSetter handlers instead of
                // StateSetter.
                val scope = p1 as SingleChoiceSegmentedButtonRowScope
                val composer = p2 as Composer
                val changed = (p3 as Number).toInt()
                // For example, changed = 4 gives 4 and 6 = 4, so dirty stays 4; then 4 and 19 = 4,
                // and the row is drawn.
                val dirty = if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
                if ((dirty and 19) == 18 && composer.skipping == true) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                if (isTraceInProgress()) {
                    traceEventStart(
                        -1208666291,
                        dirty,
                        -1,
                        "com.fenlalin.nativo.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1117)"
                    )
                }
                // "left" and "right" are compared exactly. Any other value, including other
                // capitalisations, leaves both buttons unselected.
                val state = instance as MutableState<String>
                val leftSelected = state.value == "left"
                composer.startReplaceGroup(-1051306078)
                var leftRemembered = composer.rememberedValue()
                if (leftRemembered === Composer.Empty) {
                    // The left button's SideSetter is built with 1 and the right one's with 0;
                    // only that number tells the two handlers apart.
                    leftRemembered = SideSetter(state, 1)
                    composer.updateRememberedValue(leftRemembered)
                }
                val onLeftClick = leftRemembered as Function0<Unit>
                composer.endReplaceGroup()
                // Index 0 of 2, so the left button takes the leading outer corners.
                SegmentedButton(scope, leftSelected, onLeftClick, SegmentedButtonDefaults.itemShape(0, 2, null, composer, 3126, 4), null, false, null, null, null, null, MainScreenLabels.leftLabel as Function2<Composer?, Int?, Unit?>, composer, (dirty and 14) or 384, 6, 504)
                val rightSelected = state.value == "right"
                composer.startReplaceGroup(-1051293725)
                var rightRemembered = composer.rememberedValue()
                if (rightRemembered === Composer.Empty) {
                    rightRemembered = SideSetter(state, 0)
                    composer.updateRememberedValue(rightRemembered)
                }
                val onRightClick = rightRemembered as Function0<Unit>
                composer.endReplaceGroup()
                // Index 1 of 2, the trailing button, with flags computed from the same dirty as
                // the left one.
                SegmentedButton(
                    scope,
                    rightSelected,
                    onRightClick,
                    SegmentedButtonDefaults.itemShape(1, 2, null, composer, 3126, 4),
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    MainScreenLabels.rightLabel as Function2<Composer?, Int?, Unit?>,
                    composer,
                    (dirty and 14) or 384,
                    6,
                    504
                )
                // Closes the trace section opened for this row.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }

            // ─── RowScope: Botón Overlay permission ───────────────────────────
            5 -> {
                // The RowScope cases test the raw changed flags directly, with no call to
                // composer.changed and no dirty merge.
                val scope = p1 as RowScope
                val composer = p2 as Composer
                val changed = (p3 as Number).toInt()
                // Worked through: changed = 16 gives 16 and 17 = 16, so with skipping on the label
                // is kept as is. changed = 17 gives 17, and changed = 0 gives 0, so in both cases
                // the Text is emitted.
                if ((changed and 17) == 16 && composer.skipping == true) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                if (isTraceInProgress()) {
                    traceEventStart(
                        1226045180,
                        changed,
                        -1,
                        "com.fenlalin.nativo.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1317)"
                    )
                }
                // The text follows the Boolean state: true shows the granted message with a check
                // mark, false the request message. Reading value here subscribes this body, so
                // flipping the state recomposes it.
                Text(
                    if ((instance as MutableState<Boolean>).value) "\u2713 Permiso de Overlay Concedido" else "Solicitar Permiso de Overlay",
                    null,
                    0L,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    0,
                    0,
                    131070
                )
                // Ends the trace section around the overlay label.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }

            // ─── RowScope: Botón Accessibility service ────────────────────────
            6 -> {
                // Same pattern as case 5, but the Boolean state chooses between the active and the
                // activate texts for the accessibility service.
                val scope = p1 as RowScope
                val composer = p2 as Composer
                val changed = (p3 as Number).toInt()
                // The same mask as case 5: only changed = 16, or another value whose test gives
                // 16, can skip.
                if ((changed and 17) == 16 && composer.skipping == true) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                if (isTraceInProgress()) {
                    traceEventStart(
                        1365854245,
                        changed,
                        -1,
                        "com.fenlalin.nativo.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1330)"
                    )
                }
                // Only the state's value is read here; the text is rebuilt from it on each
                // composition that is not skipped.
                Text(
                    if ((instance as MutableState<Boolean>).value) "\u2713 Servicio de Accesibilidad Activo" else "Activar Servicio de Accesibilidad",
                    null,
                    0L,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    0,
                    0,
                    131070
                )
                // Closes the trace section around the accessibility label.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }

            // ─── RowScope: IconButton de TopAppBar ────────────────────────────
            else -> {
                // Any caseId other than 0 to 6 lands here, so instance must then be a
                // Function0<Unit>. A MutableState passed with such a caseId fails the cast at
                // IconButton.
                val scope = p1 as RowScope
                val composer = p2 as Composer
                val changed = (p3 as Number).toInt()
                // changed = 16 skips when the composer allows it. changed = 0 or 17 redraws the
                // icon button.
                if ((changed and 17) == 16 && composer.skipping == true) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                if (isTraceInProgress()) {
                    traceEventStart(
                        1152444850,
                        changed,
                        -1,
                        "com.fenlalin.nativo.MainScreen.<anonymous>.<anonymous> (MainActivity.kt:723)"
                    )
                }
                // instance is passed straight through as IconButton's onClick, so a tap runs
                // whatever callback the creator supplied. The icon content comes from
                // MainScreenLabels.topBarIcon.
                IconButton(
                    instance as Function0<Unit>,
                    null,
                    false,
                    null,
                    null,
                    MainScreenLabels.topBarIcon as Function2<Composer?, Int?, Unit?>,
                    composer,
                    196608,
                    30
                )
                // Closes the trace section around the IconButton.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }
        // Every path that does not throw either returns Unit early on a skip or falls through to
        // here, so invoke's result is always Unit, whatever caseId is.
        return Unit
    }
}
