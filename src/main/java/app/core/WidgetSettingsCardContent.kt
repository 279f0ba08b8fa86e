/*
 * Renders the widget settings card as a Compose column whose controls read and write five state
 * holders supplied by the caller. Each control shows the current value of its holder and writes
 * user changes straight back to it, so the caller that owns the holders sees every edit, and
 * Compose recomposes this content when they change. Nothing is persisted or validated here: font
 * scale is bounded only by the slider range, and position mode is treated as an index from zero to
 * two. The card ends with a static notice that takes no input.
 */
package app.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Contenido de la tarjeta con todas las opciones de configuración del widget.
 */
class WidgetSettingsCardContent(
    private val fontScale: MutableFloatState,
    private val positionMode: MutableState<Int>,
    private val freeMovement: MutableState<Boolean>,
    private val descriptiveMode: MutableState<Boolean>,
    private val autoHide: MutableState<Boolean>
) {
    /**
     * Declared as a ColumnScope extension operator, so it can be invoked only where both a
     * ColumnScope and this instance are in scope as receivers; the body builds its own inner
     * Column with 24 dp padding and 16 dp spacing between sections.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Title
            Text(
                text = "Configuración del Widget",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )

            // Font Scale Section
            Column {
                // The label sits on the left and the current value on the right, pushed apart by
                // SpaceBetween across the full width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Tamaño de Fuente")
                    // The chip acts as a read-out: its click handler is empty, and the label
                    // converts the float to an integer with toInt, so 63.0 shows as 63%.
                    AssistChip(
                        onClick = {},
                        label = { Text("${fontScale.floatValue.toInt()}%") }
                    )
                }
                // With a range of 50 to 70 and 19 steps, the slider has 21 stop positions spaced
                // (70 - 50) / 20 = 1 apart, so each drag lands on a whole number. Every change is
                // written straight into fontScale, which also refreshes the chip above.
                Slider(
                    value = fontScale.floatValue,
                    onValueChange = { fontScale.floatValue = it },
                    valueRange = 50f..70f,
                    steps = 19
                )
            }

            // Position Mode Section
            Column {
                Text("Posición del Widget")
                Spacer(modifier = Modifier.height(8.dp))
                // Position mode is an index where 0 is left, 1 is center and 2 is right; a value
                // outside 0..2 leaves no segment selected.
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    // itemShape(index, 3) gives the first and last segments their rounded outer
                    // corners and the middle one square edges, so the index and count passed must
                    // match each button's place in the row.
                    SegmentedButton(
                        selected = positionMode.value == 0,
                        onClick = { positionMode.value = 0 },
                        shape = SegmentedButtonDefaults.itemShape(0, 3)
                    ) { Text("Izquierda") }

                    SegmentedButton(
                        selected = positionMode.value == 1,
                        onClick = { positionMode.value = 1 },
                        shape = SegmentedButtonDefaults.itemShape(1, 3)
                    ) { Text("Centro") }

                    SegmentedButton(
                        selected = positionMode.value == 2,
                        onClick = { positionMode.value = 2 },
                        shape = SegmentedButtonDefaults.itemShape(2, 3)
                    ) { Text("Derecha") }
                }
            }

            // Free Movement Toggle
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all the width the switch does not need, so long
                // descriptions wrap instead of pushing the switch off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Movimiento Libre")
                    Text(
                        text = "Permite mover el widget en cualquier dirección",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The checked state mirrors freeMovement and toggling writes the new value back;
                // the two switches below follow the same pattern with their own holders.
                Switch(
                    checked = freeMovement.value,
                    onCheckedChange = { freeMovement.value = it }
                )
            }

            // Descriptive Mode Toggle
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Modo Descriptivo")
                    // The backslashes escape the dollar signs, so the labels print literally
                    // instead of being read as Kotlin string templates.
                    Text(
                        text = "Muestra etiquetas (\$xH, \$xKM, \$Neto, \$%) arriba de valores",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Switch(
                    checked = descriptiveMode.value,
                    onCheckedChange = { descriptiveMode.value = it }
                )
            }

            // Auto-Hide Widget Toggle
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Auto-Ocultar Widget")
                    Text(
                        text = "Oculta el widget después de 15 segundos, se muestra al arrastrar o cuando llega viaje",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Only the autoHide flag is written here; acting on it, including the timing
                // described in the text above, depends on whatever reads that flag.
                Switch(
                    checked = autoHide.value,
                    onCheckedChange = { autoHide.value = it }
                )
            }

            // Info about shared data
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A static notice with no state behind it: an emoji icon padded 12 dp from a bold
                // heading and explanatory text stacked beside it.
                Text(
                    text = "ℹ️",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(end = 12.dp)
                )
                Column {
                    Text(
                        text = "Datos Compartidos Automáticamente",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge
                    )
                    Text(
                        text = "La app comparte estadísticas anónimas de viajes para mejorar el servicio (sin ubicación exacta ni datos personales)",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
