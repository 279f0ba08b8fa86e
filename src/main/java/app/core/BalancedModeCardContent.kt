/*
 * Renders the explanatory card for the "Balance (50/50)" option: a radio-button heading, a
 * plain-language description, a worked trip example and a list of when to use it, all as fixed
 * Spanish text. Selection state lives with the caller: the instance only reads the flag it was
 * given and forwards clicks to the callback it was given.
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
 * Both properties are read-only, so a changed selection appears only when the caller builds a new
 * instance with the new flag and recomposes.
 */
class BalancedModeCardContent(
    private val selected: Boolean,
    private val onClick: () -> Unit
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // A click only calls onClick and toggles nothing here, so the dot keeps showing
                // the selected value given at construction.
                RadioButton(selected = selected, onClick = onClick)
                Spacer(Modifier.width(8.dp))
                Text("Balance (50/50)", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }
            Text("En palabras simples:", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Text("Mira las dos cosas (ganancia/hora Y precio/km) y saca un promedio. Si UNA está muy buena, perdona que la otra esté regular.", style = MaterialTheme.typography.bodyMedium)
            Divider()
            Text("Ejemplo Real:", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text("Viaje de 20km que te paga 300 pesos", fontWeight = FontWeight.Medium)
                // The per-km figure matches the trip above, since 300 pesos / 20 km = 15 per km.
                // The hourly figure is fixed text here and is not computed.
                Text("Son 15 DOP/km y 450 DOP/hora")
                Spacer(Modifier.height(4.dp))
                Text("• Balance dice: 🟢 \"Acepta\"", fontWeight = FontWeight.Bold)
                Text("  Porque el promedio de ambas")
                Text("  cosas está bien")
                Spacer(Modifier.height(4.dp))
                Text("Balance perdona lo malo si lo bueno es excelente", fontStyle = FontStyle.Italic, style = MaterialTheme.typography.bodySmall)
            }
            Text("Úsalo si:", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Text("• No eres tan estricto", style = MaterialTheme.typography.bodyMedium)
                Text("• Quieres flexibilidad", style = MaterialTheme.typography.bodyMedium)
                Text("• Aceptas viajes con 1 cosa muy buena", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
