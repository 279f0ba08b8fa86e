/*
 * Builds the three selectable option cards of the colour-mode pager. Each card wraps its content
 * in the same Card, whose container colour switches to primaryContainer when selected. The
 * balanced and contextual cards delegate their body to separate content classes, while the dual
 * intelligent card lays out its radio button, title and description inline. The caller owns the
 * selection: each card only displays `selected` and reports taps through onClick.
 */
package app.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The selectable cards of the mode pager (modePagerPage): one per advanced colour mode. */
object ModeOptionCard {
    @Composable
    fun balancedOption(selected: Boolean, onClick: () -> Unit) = OptionCard(selected) {
        // The content object is built on each recomposition with the card's flag and callback, and
        // its invoke() draws the body inside the card's column.
        with(BalancedModeCardContent(selected, onClick)) { invoke() }
    }

    @Composable
    fun dualIntelligentOption(selected: Boolean, onClick: () -> Unit) = OptionCard(selected) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the radio button takes taps on this card; the Card itself has no click
                // handler.
                RadioButton(selected = selected, onClick = onClick)
                Spacer(Modifier.width(8.dp))
                Text(ColorMode.DUAL_INTELLIGENT.displayName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }
            // The description says both earnings per hour and price per km must reach their
            // minimums.
            Text("Exige que las dos cosas (ganancia/hora Y precio/km) lleguen a su mínimo.", style = MaterialTheme.typography.bodyMedium)
        }
    }

    @Composable
    fun contextualOption(selected: Boolean, onClick: () -> Unit) = OptionCard(selected) {
        // Content() runs with the content object as receiver, inside the card's ColumnScope
        // lambda.
        with(ContextualModeCardContent(selected, onClick)) { Content() }
    }

    @Composable
    private fun OptionCard(selected: Boolean, content: @Composable ColumnScope.() -> Unit) = Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
        ),
        content = content
    )
}
