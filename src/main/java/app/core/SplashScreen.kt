/*
 * Shows the app name over a spinner while a subscription check decides where the user goes next.
 * The caller supplies the three navigation callbacks, and the check reports its result only
 * through them.
 */
@file:JvmName("SplashScreenUi")

package app.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.fenlalin.nativo.auth.AuthManager

/** The first screen: runs SubscriptionCheckAction once, which calls exactly one of the three callbacks. */
@Composable
fun splashScreen(
    onNotAuthenticated: () -> Unit,
    onNoSubscription: () -> Unit,
    onSubscribed: () -> Unit,
    modifier: Modifier?
) {
    val context = LocalContext.current
    // Keyed on Unit, the check starts when the screen enters composition, and recomposition does
    // not restart it. It is cancelled if the screen leaves first.
    LaunchedEffect(Unit) {
        SubscriptionCheckAction(context, AuthManager(context), onNotAuthenticated, onNoSubscription, onSubscribed)()
    }
    // A null modifier falls back to the plain Modifier.
    Surface(modifier = (modifier ?: Modifier).fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Fenlalin", style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
            CircularProgressIndicator()
        }
    }
}
