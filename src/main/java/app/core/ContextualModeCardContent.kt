/*
 * Renders the body of a selectable card for a "Contextual (Auto)" mode: a radio button and title
 * row, then fixed Spanish explanatory text in three labelled sections with a divider after the
 * first. The class holds no state of its own: the radio's checked look comes only from the
 * constructor's `selected`, and clicks go straight to `onClick`. `Content` is an extension on
 * `ColumnScope`, so a caller must invoke it inside a `Column` lambda, and must build a new
 * instance for a different selection to show.
 */
package app.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Both properties are fixed at construction, so a change in selection only appears when the caller
 * composes a new instance.
 */
class ContextualModeCardContent(
    val selected: Boolean,
    val onClick: () -> Unit,
) {
    /**
     * The `ColumnScope` receiver limits where this can be called, but the body never uses it;
     * everything is placed in the nested `Column`.
     */
    @Composable
    fun ColumnScope.Content() {
        // `fillMaxSize` lets this column take all the space the parent allows, and
        // `spacedBy(16.dp)` puts the same gap between each section block below.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping the radio only fires `onClick`; it stays checked or unchecked according
                // to `selected` until the caller recomposes with a new value.
                RadioButton(
                    selected = selected,
                    onClick = onClick
                )
                Spacer(Modifier.width(8.dp))
                Text("Contextual (Auto)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            }
            Text(
                "En palabras simples:",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                "TÚ decides cómo funciona. Defines qué distancia es corto/largo y qué priorizar en cada caso. El sistema usa TU configuración.",
                style = MaterialTheme.typography.bodyMedium
            )

            // The divider sits only between the summary and the configuration section; the later
            // "Úsalo si:" section has none before it.
            Divider()
            Text(
                "Tú lo configuras:",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            // This inner column applies its own 12.dp gaps, and the `Spacer` counts as a child, so
            // the gap before the italic note is 12 + 4 + 12 = 28.dp.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Text("Defines:")
                Text("• Hasta cuántos km es viaje corto", style = MaterialTheme.typography.bodyMedium)
                Text("• Desde cuántos km es viaje largo", style = MaterialTheme.typography.bodyMedium)
                Text("• Qué priorizar en cada tipo de viaje", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(4.dp))
                Text(
                    "El sistema se adapta a TU criterio",
                    fontStyle = FontStyle.Italic,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text(
                "Úsalo si:",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            // The bullet list uses a tighter 4.dp gap than the 12.dp list above.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Text("• No quieres pensar", style = MaterialTheme.typography.bodyMedium)
                Text("• Dejas que decida solo", style = MaterialTheme.typography.bodyMedium)
                Text("• Quieres que se adapte automático", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
