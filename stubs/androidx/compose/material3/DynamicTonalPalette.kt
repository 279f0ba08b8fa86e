// Stand-in for androidx.compose.material3.dynamicLightColorScheme / dynamicDarkColorScheme
// (Material 3 for Android; Compose desktop has none): the baseline light and dark schemes, as there
// is no wallpaper palette here.
package androidx.compose.material3

import android.content.Context

fun dynamicLightColorScheme(context: Context): ColorScheme = lightColorScheme()

fun dynamicDarkColorScheme(context: Context): ColorScheme = darkColorScheme()
