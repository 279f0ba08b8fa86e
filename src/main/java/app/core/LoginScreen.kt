/*
 * Shows a full-screen login surface and runs a sign-in flow that is started as an activity for
 * result. The activity result reaches a remembered callback that launches a coroutine, sets the
 * shared auth state to Loading, passes the result's intent data to AuthManager, and maps the
 * outcome to Authenticated, Error or Unauthenticated. onLoginSuccess is called only on success.
 * The same state object is handed to LoginScreenContent, together with the manager and the
 * launcher.
 */
@file:JvmName("LoginUi")

package app.core

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.fenlalin.nativo.auth.AuthManager
import com.fenlalin.nativo.auth.AuthResult
import com.fenlalin.nativo.auth.AuthState

import kotlinx.coroutines.launch

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    modifier: Modifier?
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one AuthManager for the life of this composition, so recomposition does not
    // build a new one from the context.
    val authManager = remember { AuthManager(context) }
    // The state object itself is passed down, not its value, so writes made in the callback are
    // seen by LoginScreenContent.
    val authState = remember { mutableStateOf<AuthState>(AuthState.Unauthenticated) }

    // Callback lambda se memoiza con Compose normal
    val signInCallback: (ActivityResult) -> Unit = remember(scope, authManager, onLoginSuccess) {
        { result ->
            scope.launch {
                authState.value = AuthState.Loading
                when (val authResult = authManager.signInWithGoogle(result.data)) {
                    is AuthResult.Success -> {
                        authState.value = AuthState.Authenticated(authResult.user)
                        // The state is already Authenticated with the returned user when the
                        // success callback runs.
                        onLoginSuccess()
                    }
                    is AuthResult.Error -> {
                        authState.value = AuthState.Error(authResult.message)
                    }
                    is AuthResult.Cancelled -> {
                        // A cancelled sign-in goes back to the starting state and shows no error.
                        authState.value = AuthState.Unauthenticated
                    }
                }
            }
        }
    }

    // Launcher Setup
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = signInCallback
    )

    // Renderizado visual
    Surface(
        modifier = (modifier ?: Modifier).fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        LoginScreenContent(
            authManager = authManager,
            launcher = launcher,
            authState = authState
        )
    }
}
