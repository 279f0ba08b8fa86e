/*
 * Renders a Jetpack Compose card for editing trip-evaluation settings. It has a mode selector,
 * threshold and price-range text fields, an optional section for priorities by trip distance, and
 * an auto-mode area. Every value lives in MutableState holders passed in by the caller. The card
 * reads them to decide what to show and writes user input straight back, so other readers of the
 * same states see edits on the next recomposition. The selected ColorMode decides which threshold
 * fields appear and whether the contextual section is composed, while autoMode switches the bottom
 * area between buttons and a three-page pager. Text inputs are stored as raw strings, and only the
 * medium-range label parses them here.
 */
package app.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Divider
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Takes state holders instead of values plus callbacks, so the caller keeps ownership of every
 * setting. The only state created inside the card is the pager position in auto mode.
 */
@Composable
fun ColumnScope.EvaluationSettingsCard(
    mode: MutableState<ColorMode>,
    targetPriceKm: MutableState<String>,
    targetEarningsHour: MutableState<String>,
    priceMin: MutableState<String>,
    priceMax: MutableState<String>,
    shortTripKm: MutableState<String>,
    shortPriority: MutableState<PriorityCriteria>,
    mediumTripMaxKm: MutableState<String>,
    mediumPriority: MutableState<PriorityCriteria>,
    longPriority: MutableState<PriorityCriteria>,
    autoMode: MutableState<Boolean>
) {
    // spacedBy(16.dp) puts the same vertical gap between every direct child, including each
    // section below, so items added at this level need no extra Spacers.
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Configuración de Evaluación", 
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )

    
                    // --- MODE SELECT ---
                    Column {
                    Text("Prioridad de Evaluación")
                    Spacer(Modifier.height(8.dp))
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                        // BALANCED and CONTEXTUAL are drawn but disabled, and onClick checks
                        // enabled again, so neither can be assigned from this row. If the state
                        // already holds one of them, that button still shows as selected.
                        val modes = ColorMode.values()
                        // Buttons follow ColorMode declaration order, and itemShape uses index and
                        // count so that only the outer buttons get rounded ends. Adding or
                        // reordering enum constants therefore changes this row directly.
                        modes.forEachIndexed { index, item ->
                            val enabled = item != ColorMode.BALANCED && item != ColorMode.CONTEXTUAL
                            
                            SegmentedButton(
                                shape = SegmentedButtonDefaults.itemShape(index = index, count = modes.size),
                                onClick = { 
                                    if (enabled) {
                                        mode.value = item
                                    }
                                },
                                selected = mode.value == item,
                                enabled = enabled
                            ) {
                                Text(item.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    }

                    // --- INPUTS ---
                    // Mode-specific thresholds
                    if (mode.value == ColorMode.PRICE_KM_ONLY) {
                        // PRICE_KM_ONLY shows only the price-per-km target. The earnings target
                        // keeps whatever text it holds but is hidden until another mode shows it.
                        OutlinedTextField(value = targetPriceKm.value, onValueChange = { targetPriceKm.value = it }, modifier=Modifier.fillMaxWidth(), label=EvaluationStrings.targetPriceKmLabel, keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Decimal), suffix=EvaluationStrings.targetPriceKmSuffix, shape=MaterialTheme.shapes.large)
                    } else if (mode.value == ColorMode.EARNINGS_ONLY) {
                         // EARNINGS_ONLY shows only the hourly-earnings target, bound to the same
                         // targetEarningsHour state used by the two-field layout below.
                         OutlinedTextField(value = targetEarningsHour.value, onValueChange = { targetEarningsHour.value = it }, modifier=Modifier.fillMaxWidth(), label=EvaluationStrings.targetEarningsHourLabel, keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Decimal), suffix=EvaluationStrings.targetEarningsHourSuffix, shape=MaterialTheme.shapes.large)
                    } else {
                         // Both thresholds
                         OutlinedTextField(value = targetPriceKm.value, onValueChange = { targetPriceKm.value = it }, modifier=Modifier.fillMaxWidth(), label=EvaluationStrings.minPriceKmLabel, keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Decimal), suffix=EvaluationStrings.minPriceKmSuffix, shape=MaterialTheme.shapes.large)
                         // Here the labels say minimum, but both fields write the same
                         // targetPriceKm and targetEarningsHour states as the single-threshold
                         // modes. A number typed in one mode therefore carries over when the mode
                         // changes.
                         OutlinedTextField(value = targetEarningsHour.value, onValueChange = { targetEarningsHour.value = it }, modifier=Modifier.fillMaxWidth(), label=EvaluationStrings.minEarningsHourLabel, keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Decimal), suffix=EvaluationStrings.minEarningsHourSuffix, shape=MaterialTheme.shapes.large)
                    }

                    // --- PRICE RANGE ---
                    OutlinedTextField(
                        value = priceMin.value, onValueChange = { priceMin.value = it },
                        modifier = Modifier.fillMaxWidth(), label = EvaluationStrings.priceMinLabel,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        suffix = EvaluationStrings.priceMinSuffix,
                        shape = MaterialTheme.shapes.large
                    )
                    // Both price bounds appear in every mode as independent strings. Nothing in
                    // this card checks that they parse or that the minimum is below the maximum.
                    OutlinedTextField(
                        value = priceMax.value, onValueChange = { priceMax.value = it },
                        modifier = Modifier.fillMaxWidth(), label = EvaluationStrings.priceMaxLabel,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        suffix = EvaluationStrings.priceMaxSuffix,
                        shape = MaterialTheme.shapes.large
                    )
                    
                    // --- CONTEXTUAL SETTINGS UI ---
                    if (mode.value == ColorMode.CONTEXTUAL) {
                         // This whole section is composed only when mode holds CONTEXTUAL. The
                         // selector above cannot assign that value, so the section appears only
                         // when the state already arrives holding it.
                         Divider(modifier = Modifier.padding(vertical=8.dp))
                         Text("Configuración Contextual", style=MaterialTheme.typography.titleMedium, fontWeight=FontWeight.Bold)
                         Text("Define los rangos de distancia y qué priorizar en cada tipo de viaje", color=MaterialTheme.colorScheme.onSurfaceVariant, style=MaterialTheme.typography.bodySmall)
                         
                         // SHORT TRIP
                         Text("Viaje CORTO", fontWeight=FontWeight.Bold)
                         // The single field takes weight(1f), so it fills the row width.
                         Row(modifier=Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top) {
                              OutlinedTextField(
                                  value = shortTripKm.value, onValueChange = { shortTripKm.value = it },
                                  modifier = Modifier.weight(1f), label = EvaluationStrings.shortTripKmLabel, keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Decimal), suffix = EvaluationStrings.shortTripKmSuffix, shape=MaterialTheme.shapes.medium
                              )
                         }
                         Text("Prioriza:", style=MaterialTheme.typography.bodySmall)
                         // Unlike the mode row, every PriorityCriteria option is enabled, and a
                         // tap writes shortPriority at once.
                         SingleChoiceSegmentedButtonRow(modifier=Modifier.fillMaxWidth()) {
                              val critOptions = PriorityCriteria.values()
                              critOptions.forEachIndexed { idx, crit ->
                                   SegmentedButton(
                                        shape = SegmentedButtonDefaults.itemShape(idx, critOptions.size),
                                        onClick = { shortPriority.value = crit },
                                        selected = shortPriority.value == crit
                                   ) { Text(crit.displayName, maxLines=1, overflow=TextOverflow.Ellipsis,style=MaterialTheme.typography.bodySmall) }
                              }
                         }
                         
                         Spacer(Modifier.height(8.dp))
                         
                         // MEDIUM TRIP
                         Text("Viaje MEDIANO (automático)", fontWeight=FontWeight.Bold)
                         // Calculated display
                         val shortKm = shortTripKm.value.toFloatOrNull() ?: 10f
                         // Blank or unparsable text falls back to 10 and 30, so empty fields show
                         // "Entre 10 - 30 km". toFloatOrNull rejects a comma decimal such as
                         // "12,5", which also falls back to 10.
                         val mediumMax = mediumTripMaxKm.value.toFloatOrNull() ?: 30f
                         
                         // toInt truncates toward zero, so "12.9" and "30.7" display as "Entre 12
                         // - 30 km". The stored strings are not changed by this label.
                         Text("Entre ${shortKm.toInt()} - ${mediumMax.toInt()} km", color=MaterialTheme.colorScheme.onSurfaceVariant, style=MaterialTheme.typography.bodyMedium)
                         Text("Prioriza:", style=MaterialTheme.typography.bodySmall)
                         // The medium band has no field of its own. Its bounds come from
                         // shortTripKm and from the field in the long-trip section, and this row
                         // only sets mediumPriority.
                         SingleChoiceSegmentedButtonRow(modifier=Modifier.fillMaxWidth()) {
                              val critOptions = PriorityCriteria.values()
                              critOptions.forEachIndexed { idx, crit ->
                                   SegmentedButton(
                                        shape = SegmentedButtonDefaults.itemShape(idx, critOptions.size),
                                        onClick = { mediumPriority.value = crit },
                                        selected = mediumPriority.value == crit
                                   ) { Text(crit.displayName, maxLines=1, overflow=TextOverflow.Ellipsis,style=MaterialTheme.typography.bodySmall) }
                              }
                         }
                         
                         Spacer(Modifier.height(8.dp))
                         
                         // LONG TRIP
                          Text("Viaje LARGO", fontWeight=FontWeight.Bold)
                          Row(modifier=Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top) {
                              // This field edits mediumTripMaxKm, the upper end of the medium band
                              // and so where long trips begin. It is the only input for that
                              // value, and edits update the medium label above on the next
                              // recomposition.
                              OutlinedTextField(
                                  value = mediumTripMaxKm.value, onValueChange = { mediumTripMaxKm.value = it },
                                  modifier = Modifier.weight(1f), label = EvaluationStrings.mediumTripMaxKmLabel, keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Decimal), suffix = EvaluationStrings.mediumTripMaxKmSuffix, shape=MaterialTheme.shapes.medium
                              )
                         }
                         Text("Prioriza:", style=MaterialTheme.typography.bodySmall)
                         // Same pattern as the other priority rows, but this one writes
                         // longPriority.
                         SingleChoiceSegmentedButtonRow(modifier=Modifier.fillMaxWidth()) {
                              val critOptions = PriorityCriteria.values()
                              critOptions.forEachIndexed { idx, crit ->
                                   SegmentedButton(
                                        shape = SegmentedButtonDefaults.itemShape(idx, critOptions.size),
                                        onClick = { longPriority.value = crit },
                                        selected = longPriority.value == crit
                                   ) { Text(crit.displayName, maxLines=1, overflow=TextOverflow.Ellipsis,style=MaterialTheme.typography.bodySmall) }
                              }
                         }
                    }
                    
                    // --- AUTO MODE (PAGER) ---
                    Divider(modifier = Modifier.padding(vertical=8.dp))



                    // Mode pager
                    if (!autoMode.value && mode.value in listOf(ColorMode.EARNINGS_ONLY, ColorMode.PRICE_KM_ONLY)) {
                        // For rentabilidad modes, show simple button
                        FilledTonalButton(onClick={ autoMode.value=true }, modifier=Modifier.fillMaxWidth(), shape=MaterialTheme.shapes.medium, content=EvaluationStrings.autoModeButtonContent)
                    } else if (!autoMode.value) {
                        // Other modes: show the current mode name above the button
                        val modeName = when (mode.value) {
                            // Any ColorMode not named in this when falls to the else branch, and
                            // its label then reads "Modo actual: " with an empty name.
                            ColorMode.BALANCED -> "Balance (50/50)"
                            ColorMode.DUAL_INTELLIGENT -> "Dual Inteligente"
                            ColorMode.CONTEXTUAL -> "Contextual"
                            else -> ""
                        }
                        // Shown only outside auto mode and only for modes other than the two
                        // profitability modes handled by the first branch.
                        Text(
                            "Modo actual: $modeName",
                            style=MaterialTheme.typography.titleSmall,
                            fontWeight=FontWeight.Bold,
                            color=MaterialTheme.colorScheme.primary
                        )
                        // Sets autoMode to true, which moves the card to the pager branch on the
                        // next recomposition. The effect is the same as the first branch's button;
                        // only the button content differs.
                        FilledTonalButton(onClick={ autoMode.value=true }, modifier=Modifier.fillMaxWidth(), shape=MaterialTheme.shapes.medium, content=EvaluationStrings.currentModeButtonContent)
                    } else {
                        // Because this remember sits inside the auto-mode branch, the page
                        // position is dropped when autoMode turns false and the branch leaves
                        // composition. Re-entering auto mode starts again at page 0. pageCount
                        // must stay equal to the repeat(3) used for the indicator dots.
                        val pagerState = rememberPagerState(initialPage=0, pageCount={3})
                        Column(verticalArrangement=Arrangement.spacedBy(16.dp)) {
                             // Clearing autoMode removes the pager from composition and shows one
                             // of the two button layouts above, depending on the current mode.
                             FilledTonalButton(onClick = { autoMode.value=false }, modifier=Modifier.fillMaxWidth(), shape=MaterialTheme.shapes.medium, content=EvaluationStrings.exitAutoModeButtonContent)
                             Text("Desliza para comparar →", color=MaterialTheme.colorScheme.onSurfaceVariant, style=MaterialTheme.typography.bodySmall)
                             // Each page p, from 0 to 2, is drawn by calling the function returned
                             // by modePagerPage(mode) with the PagerScope as receiver and the page
                             // index. It receives the mode state holder itself, not just its
                             // current value.
                             HorizontalPager(state=pagerState, modifier=Modifier.fillMaxWidth()) { p ->
                                  modePagerPage(mode)(this, p)
                             }
                             // The indicator reads pagerState.currentPage, so it recomposes as the
                             // user swipes between pages.
                             Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.Center, verticalAlignment=Alignment.CenterVertically) {
                                  // The current page's dot is 12dp in the primary color, and the
                                  // others are 8dp in onSurfaceVariant at 40% alpha. On page 1,
                                  // for example, the middle dot is the large one.
                                  repeat(3) { idx ->
                                       Box(Modifier.padding(4.dp).size(if (pagerState.currentPage == idx) 12.dp else 8.dp).background(if (pagerState.currentPage == idx) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha=0.4f), CircleShape))
                                  }
                             }
                        }
                    }
    }
}
