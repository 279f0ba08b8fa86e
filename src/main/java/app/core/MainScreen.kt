/*
 * Builds the settings screen from remembered states, each seeded once from the activity's shared
 * preferences, and lays them out in cards. Edits change only the states: this function only reads
 * the preferences, and the save button hands the same state objects to SettingsSaveAction.
 * Segmented rows and permission labels are drawn by MainScreenLambdas instances of different
 * kinds, and the other buttons run OverlayToggleAction instances on the activity. The priority
 * strings also reach EvaluationSettingsCard as PriorityCriteria through MappedState, so both views
 * share one backing state.
 */
package app.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fenlalin.nativo.MainActivity

/**
 * MainActivity's settings screen. Every setting has one state, started from the value saved under
 * SettingsSaveAction's key (or its default) in fenlalin_config; the save button writes them all.
 * The contextual priorities and the widget side are kept as the strings SettingsSaveAction saves;
 * EvaluationSettingsCard and WidgetSettingsCardContent see the same states through typed views.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(activity: MainActivity) {
    // Each remember block reads its preference only on the first composition, so a preference
    // changed elsewhere does not reach a screen already showing.
    val prefs = activity.sharedPrefs
    // Numbers are held as text for the fields; a saved 400f shows as "400.0", since Float.toString
    // keeps the decimal point.
    val targetEarningsHourStr = remember { mutableStateOf(prefs.getFloat("target_earnings", 400f).toString()) }
    val fuelPriceGalStr = remember { mutableStateOf(prefs.getFloat("fuel_price", 290f).toString()) }
    val kmPerGalonStr = remember { mutableStateOf(prefs.getFloat("km_per_gallon", 37f).toString()) }
    // Saved as an Int but held as a Float state, so 60 becomes 60.0.
    val desiredFontSize = remember { mutableFloatStateOf(prefs.getInt("font_size", 60).toFloat()) }
    // The Elvis operator keeps the state non-null, as getString is typed to return a nullable
    // String.
    val currentWidgetSide = remember { mutableStateOf(prefs.getString("widget_side", "right") ?: "right") }
    val useFreeMovement = remember { mutableStateOf(prefs.getBoolean("free_movement", false)) }
    val useDescriptiveMode = remember { mutableStateOf(prefs.getBoolean("descriptive_mode", false)) }
    val autoHideWidget = remember { mutableStateOf(prefs.getBoolean("auto_hide_widget", false)) }
    val currentColorMode = remember {
        // An unknown or missing saved name falls back to EARNINGS_ONLY instead of throwing, as
        // ColorMode.valueOf would.
        mutableStateOf(ColorMode.entries.firstOrNull { it.name == prefs.getString("color_mode", null) } ?: ColorMode.EARNINGS_ONLY)
    }
    val targetPriceKmStr = remember { mutableStateOf(prefs.getFloat("target_price_km", 15f).toString()) }
    val contextualShortLimitKmStr = remember { mutableStateOf(prefs.getFloat("contextual_short_limit", 10f).toString()) }
    val contextualLongLimitKmStr = remember { mutableStateOf(prefs.getFloat("contextual_long_limit", 30f).toString()) }
    // Priorities are held as the enum names themselves; criteriaOf below turns them into
    // PriorityCriteria.
    val contextualShortPriority = remember { mutableStateOf(prefs.getString("contextual_short_priority", "BALANCED") ?: "BALANCED") }
    val contextualMediumPriority = remember { mutableStateOf(prefs.getString("contextual_medium_priority", "BALANCED") ?: "BALANCED") }
    val contextualLongPriority = remember { mutableStateOf(prefs.getString("contextual_long_priority", "BALANCED") ?: "BALANCED") }
    // Starts empty and, in this function, goes only to SettingsSaveAction.
    val currentSettings = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // The trip price range has no saved key: it starts empty and lives while the screen does.
    val priceMin = remember { mutableStateOf("") }
    val priceMax = remember { mutableStateOf("") }
    // Izquierda / Centro / Derecha of the widget card: no saved key either; widget_side is the side row's.
    val positionMode = remember { mutableStateOf(0) }
    // Like the price range, autoMode has no saved key and goes only to EvaluationSettingsCard, so
    // it starts at false whenever the screen is composed anew.
    val autoMode = remember { mutableStateOf(false) }
    // Read once through OverlayToggleAction kinds 9 and 10, whose results must be Booleans or the
    // cast throws. Nothing here writes these states again, so the permission labels keep their
    // first value while the screen stays composed.
    val overlayGranted = remember { mutableStateOf(OverlayToggleAction(activity, 9)() as Boolean) }
    val accessibilityActive = remember { mutableStateOf(OverlayToggleAction(activity, 10)() as Boolean) }

    // remember keeps one view per state, and each view writes the chosen criteria's name back, so
    // a choice in EvaluationSettingsCard and the matching segmented row change the same string.
    val shortCriteria = remember { MappedState(contextualShortPriority, ::criteriaOf) { it.name } }
    val mediumCriteria = remember { MappedState(contextualMediumPriority, ::criteriaOf) { it.name } }
    val longCriteria = remember { MappedState(contextualLongPriority, ::criteriaOf) { it.name } }
    // Built anew on each recomposition, but from the state objects rather than their values, so it
    // can read what they hold when the button is clicked.
    val save = SettingsSaveAction(
        prefs, activity, targetEarningsHourStr, fuelPriceGalStr, kmPerGalonStr, desiredFontSize,
        currentWidgetSide, useFreeMovement, useDescriptiveMode, autoHideWidget, currentColorMode,
        targetPriceKmStr, contextualShortLimitKmStr, contextualLongLimitKmStr, contextualShortPriority,
        contextualMediumPriority, contextualLongPriority, currentSettings
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Fenlalin") },
                actions = { MainScreenLambdas(OverlayToggleAction(activity, 2), 7)(this, currentComposer, 0) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Costos del Veh\u00edculo", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // Any text is accepted into the state; nothing here checks that it parses as a
                    // number.
                    OutlinedTextField(
                        value = fuelPriceGalStr.value, onValueChange = { fuelPriceGalStr.value = it },
                        modifier = Modifier.fillMaxWidth(), label = { Text("Precio del combustible") },
                        suffix = { Text("DOP/gal\u00f3n") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    OutlinedTextField(
                        value = kmPerGalonStr.value, onValueChange = { kmPerGalonStr.value = it },
                        modifier = Modifier.fillMaxWidth(), label = { Text("Rendimiento") },
                        suffix = { Text("km/gal\u00f3n") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    Text("Modo de Color")
                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                        // Each row is drawn by calling a MainScreenLambdas instance by hand with
                        // the row scope, the current composer and changed flags 0; what each kind
                        // draws lives in MainScreenLambdas.
                        MainScreenLambdas(currentColorMode, 0)(this, currentComposer, 0)
                    }
                }
            }
            Card(Modifier.fillMaxWidth()) {
                // The price range and autoMode go here but not to SettingsSaveAction, so their
                // edits stay within this screen's composition.
                EvaluationSettingsCard(
                    currentColorMode, targetPriceKmStr, targetEarningsHourStr, priceMin, priceMax,
                    contextualShortLimitKmStr, shortCriteria, contextualLongLimitKmStr, mediumCriteria,
                    longCriteria, autoMode
                )
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Prioridad por Distancia", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text("Viaje corto")
                    // The rows write the raw priority strings, and the criteria views read through
                    // the same states, so EvaluationSettingsCard sees a change at once.
                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                        MainScreenLambdas(contextualShortPriority, 3)(this, currentComposer, 0)
                    }
                    Text("Viaje mediano")
                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                        MainScreenLambdas(contextualMediumPriority, 1)(this, currentComposer, 0)
                    }
                    Text("Viaje largo")
                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                        MainScreenLambdas(contextualLongPriority, 2)(this, currentComposer, 0)
                    }
                }
            }
            Card(Modifier.fillMaxWidth()) {
                // Invoked with itself as receiver; positionMode reaches it but not
                // SettingsSaveAction, unlike the font size and the three toggles passed with it.
                with(WidgetSettingsCardContent(desiredFontSize, positionMode, useFreeMovement, useDescriptiveMode, autoHideWidget)) {
                    invoke()
                }
                // Has no top padding, so the side row follows straight after the widget card
                // content above.
                Column(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Lado del Widget")
                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                        MainScreenLambdas(currentWidgetSide, 4)(this, currentComposer, 0)
                    }
                }
            }
            // Only this button calls save; the widget and permission buttons below act at once,
            // without saving pending edits first.
            Button(onClick = { save.invoke() }, modifier = Modifier.fillMaxWidth()) { Text("Guardar Configuraci\u00f3n") }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Widget", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // A new OverlayToggleAction is built on each click, so nothing carries over
                    // between clicks.
                    Button(onClick = { OverlayToggleAction(activity, 6)() }, modifier = Modifier.fillMaxWidth()) { Text("Activar Widget") }
                    OutlinedButton(onClick = { OverlayToggleAction(activity, 7)() }, modifier = Modifier.fillMaxWidth()) { Text("Desactivar Widget") }
                    OutlinedButton(onClick = { OverlayToggleAction(activity, 8)() }, modifier = Modifier.fillMaxWidth()) { Text("Actualizar Datos del Widget") }
                }
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Permisos", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Button(onClick = { OverlayToggleAction(activity, 4)() }, modifier = Modifier.fillMaxWidth()) {
                        // The label is drawn from overlayGranted, which keeps the value read at
                        // first composition.
                        MainScreenLambdas(overlayGranted, 5)(this, currentComposer, 0)
                    }
                    Button(onClick = { OverlayToggleAction(activity, 5)() }, modifier = Modifier.fillMaxWidth()) {
                        MainScreenLambdas(accessibilityActive, 6)(this, currentComposer, 0)
                    }
                }
            }
            // Logging out goes through the same action type, with kind 3 here and kind 2 in the
            // top bar.
            OutlinedButton(onClick = { OverlayToggleAction(activity, 3)() }, modifier = Modifier.fillMaxWidth()) { Text("Cerrar Sesi\u00f3n") }
        }
    }
}

/**
 * Matches the saved name exactly, case included; any other value gives BALANCED, so a bad saved
 * value never throws.
 */
private fun criteriaOf(name: String): PriorityCriteria =
    PriorityCriteria.entries.firstOrNull { it.name == name } ?: PriorityCriteria.BALANCED

/** A state of type T that reads and writes another state through a mapping both ways. */
private class MappedState<S, T>(
    private val source: MutableState<S>,
    private val read: (S) -> T,
    private val write: (T) -> S
) : MutableState<T> {
    /**
     * Nothing is cached: reads go through source.value, so Compose tracks them as reads of the
     * source, and a write through either state recomposes readers of both.
     */
    override var value: T
        get() = read(source.value)
        set(value) { source.value = write(value) }

    /**
     * Destructuring yields the mapped value and a setter that writes through to the source.
     */
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = { value = it }
}
