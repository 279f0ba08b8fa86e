/*
 * Draws the login screen from the shared authState. While the state is Loading it shows a progress
 * spinner. Otherwise it shows the sign-in button, with the error message under it when the state
 * is Error. The click is a LoginClickAction built with the AuthManager and the result launcher.
 * This screen only reads authState, so a write to authState.value elsewhere recomposes it.
 */
package app.core

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fenlalin.nativo.auth.AuthManager
import com.fenlalin.nativo.auth.AuthState

/** The launcher LoginClickAction hands the sign-in Intent to. */
typealias LoginCallbacks = ActivityResultLauncher<Intent>

/** The login screen's body: the sign-in button (LoginClickAction 1), progress while signing in, and the error. */
@Composable
fun LoginScreenContent(
    authManager: AuthManager,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    authState: MutableState<AuthState>
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Fenlalin", style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
        Text("Inicia sesi\u00f3n para continuar", textAlign = TextAlign.Center)
        // Reading value once into state lets the smart cast to AuthState.Error below hold for that
        // same read.
        when (val state = authState.value) {
            is AuthState.Loading -> CircularProgressIndicator()
            else -> {
                // The button is absent while the state is Loading, so it cannot be tapped again
                // until the state changes.
                Button(onClick = LoginClickAction(1, authManager, launcher), modifier = Modifier.fillMaxWidth()) {
                    Text("Iniciar sesi\u00f3n con Google")
                }
                // Any other state, including the first one, shows just the button.
                if (state is AuthState.Error) Text(state.message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
            }
        }
    }
}
