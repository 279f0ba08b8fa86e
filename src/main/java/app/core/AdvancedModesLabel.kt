package app.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Contenido del label del botón de modos avanzados.
 *
 * Muestra un ícono de flecha y el texto "Modos Avanzados de Evaluación".
 */
object AdvancedModesLabel {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // run places the children in the caller's Row: a 24dp icon, an 8dp gap, then the text.
        rowScope.run {
            // "Expandir" is the content description that accessibility services read for the icon.
            Icon(Icons.Filled.KeyboardArrowDown, "Expandir", Modifier.size(24.dp))
            Spacer(Modifier.width(8.dp))
            Text("Modos Avanzados de Evaluación")
        }
    }
}
