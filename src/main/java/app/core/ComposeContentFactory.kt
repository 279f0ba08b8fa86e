/*
 * Builds MainActivity's Compose screens from one index-driven Function2 and defines the
 * expired-subscription screen. invoke picks a body by index: 0, 2 and 4 draw the activation,
 * expired and main screens. Any other index draws AppTheme around a new factory for index - 1, so
 * index 1 gives the themed activation screen. Screen buttons run OverlayToggleAction on the
 * activity with 0 or 1. The chosen body is then called directly with the caller's composer and
 * changed flags.
 */
package app.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fenlalin.nativo.MainActivity

/**
 * MainActivity's screens, one Function2 for all, as AuthActivityContent does for AuthActivity: an
 * even index draws a body, the odd index above it wraps that body in MaterialThemeHost.AppTheme.
 * 0 activation, 2 expired subscription, 4 main settings screen.
 */
class ComposeContentFactory(val activity: MainActivity, val index: Int) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        val body: @Composable () -> Unit = when (index) {
            // Each callback builds a fresh OverlayToggleAction on every click and invokes it at
            // once; the third argument is passed as null.
            0 -> { { ActivationScreen({ OverlayToggleAction(activity, 0)() }, { OverlayToggleAction(activity, 1)() }, null) } }
            2 -> { { ExpiredSubscriptionScreen { OverlayToggleAction(activity, 0)() } } }
            4 -> { { MainScreen(activity) } }
            else -> { { MaterialThemeHost.AppTheme { ComposeContentFactory(activity, index - 1)(androidx.compose.runtime.currentComposer, 0) } } }
        }
        @Suppress("UNCHECKED_CAST")
        (body as (Composer, Int) -> Unit).invoke(composer, changed)
    }
}

/** Shown when the stored expiry has passed; the button reopens the activity, which then asks for a new code. */
@Composable
fun ExpiredSubscriptionScreen(onRenew: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Suscripci\u00f3n Expirada", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error)
            Text("Tu suscripci\u00f3n ha expirado. Ingresa un nuevo c\u00f3digo de activaci\u00f3n para seguir usando la app.", textAlign = TextAlign.Center)
            Button(onClick = onRenew, modifier = Modifier.fillMaxWidth()) { Text("Ingresar Nuevo C\u00f3digo") }
        }
    }
}
