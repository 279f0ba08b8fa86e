// Stand-in for androidx.compose.ui.platform.LocalContext (Compose UI for Android; Compose desktop
// has none): the Context the composition runs in, provided by the host (ComposeContentHelper).
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
