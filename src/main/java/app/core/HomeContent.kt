/*
 * Shows a home screen with a headline above a button, both centered in a column that fills the
 * available space. The caller's padding is applied first and then 24 dp more inside it. The button
 * only invokes onNavigateToProfile, so the caller decides what navigation means.
 */
package app.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun HomeContent(padding: PaddingValues, onNavigateToProfile: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("🏠 Home", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(48.dp))
        // The lambda is passed straight through, so each tap calls it once with no debouncing.
        Button(onClick = onNavigateToProfile) {
            Text("Go to Profile")
        }
    }
}
