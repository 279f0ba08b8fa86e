/*
 * Shows either the home scaffold or, while a remembered profile flag is set, the subscription
 * status screen in its place. The lambda handed to HomeContent sets the flag. The status screen's
 * continue clears it, and its dismiss logs out just as the top bar button does.
 */
@file:JvmName("HomeScreenUi")

package app.core

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * AuthActivity's home: HomeContent under a top bar whose button logs out ([onLogout]). Its
 * profile button shows the subscription status, whose Continuar returns here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(onLogout: () -> Unit) {
    val showProfile = remember { mutableStateOf(false) }
    if (showProfile.value) {
        SubscriptionStatusScreen(onContinue = { showProfile.value = false }, onDismiss = onLogout, modifier = null)
        // Returning here skips the Scaffold, so the top bar and its logout button are absent while
        // the status shows.
        return
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Fenlalin") },
                actions = { IconButton(onClick = onLogout) { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Cerrar Sesi\u00f3n") } }
            )
        }
    ) { padding -> HomeContent(padding) { showProfile.value = true } }
}
