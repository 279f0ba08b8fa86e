/*
 * Renders the activation form and decides when the server is asked. Edits are uppercased. The
 * button trims the code and refuses it if it is empty or malformed, so only a well-formed code
 * reaches ActivateCodeAction in the screen's coroutine scope. Three remembered states link
 * everything: the code text, loading (which disables the field and button and shows a spinner) and
 * errorMessage (shown under the field when non-null). ActivateCodeAction receives all three, so
 * what it writes to them redraws this screen.
 */
@file:JvmName("ActivationScreen")

package app.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fenlalin.nativo.models.ActivationCodeValidator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The scope ActivateCodeAction runs in. */
typealias LaunchScope = CoroutineScope

/** Shows or hides the activation's progress. */
fun setLoading(loading: MutableState<Boolean>, value: Boolean) {
    // Writing the state recomposes its readers: true disables the field and button and shows the
    // spinner, and false restores them.
    loading.value = value
}

/**
 * Asks for an activation code. A code that is empty or not in the AAAA-BBBB-CCCC-DDDD format is
 * refused here; a well-formed one goes to the server through ActivateCodeAction, which shows the
 * server's refusal or stores the subscription and calls [onActivated].
 */
@Composable
fun ActivationScreen(onActivated: () -> Unit, onBack: () -> Unit, modifier: Modifier?) {
    // Read during composition because LocalContext can only be read there; the onClick lambda and
    // the coroutine reuse this value.
    val context = LocalContext.current
    // Tied to this composition, so coroutines launched from it are cancelled when the screen
    // leaves the composition.
    val scope = rememberCoroutineScope()
    val activationCode = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    Surface(modifier = (modifier ?: Modifier).fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Activar Suscripci\u00f3n", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text("Ingresa el c\u00f3digo de activaci\u00f3n que recibiste.", textAlign = TextAlign.Center)
            // Each edit is uppercased before it is stored, so typing abcd-efgh stores ABCD-EFGH
            // and the validator only sees uppercase letters.
            OutlinedTextField(
                value = activationCode.value,
                onValueChange = { activationCode.value = it.uppercase() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("C\u00f3digo de activaci\u00f3n") },
                placeholder = { Text("XXXX-XXXX-XXXX-XXXX") },
                singleLine = true,
                enabled = !loading.value
            )
            errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
            Button(
                onClick = {
                    val code = activationCode.value.trim()
                    when {
                        // The code was trimmed first, so a field holding only spaces counts as
                        // empty and never reaches the validator.
                        code.isEmpty() -> errorMessage.value = "Ingresa un c\u00f3digo de activaci\u00f3n"
                        // A malformed code stops here with the format message, and no coroutine is
                        // launched.
                        !ActivationCodeValidator.isValidFormat(code) ->
                            errorMessage.value = "Formato de c\u00f3digo inv\u00e1lido (XXXX-XXXX-XXXX-XXXX)"
                        else -> scope.launch {
                            // The action is built with the three screen states and invoked with
                            // the launched coroutine's scope as its LaunchScope.
                            ActivateCodeAction(context, onActivated, loading, errorMessage, activationCode)(this)
                        }
                    }
                },
                enabled = !loading.value,
                modifier = Modifier.fillMaxWidth()
            ) {
                // While loading, the 20 dp spinner with a 2 dp stroke replaces the label, and the
                // button is disabled, so it cannot start a second activation.
                if (loading.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text("Activar")
            }
            // This button has no enabled condition, so going back stays possible while an
            // activation is loading.
            TextButton(onClick = onBack) { Text("Volver") }
        }
    }
}
