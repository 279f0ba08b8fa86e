/*
 * Wraps Compose content in a Material 3 theme whose color scheme follows the dark-mode setting
 * and, on Android 12 and later, the device's dynamic colors. Shapes use fixed rounded corners, and
 * typography stays at its defaults.
 */
package app.core

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

internal object MaterialThemeHost {
    /**
     * Corner radii grow from 8 dp for extraSmall to 28 dp for extraLarge, and every AppTheme call
     * shares this one instance.
     */
    val shapes = Shapes(
        extraSmall = RoundedCornerShape(8.dp),
        small = RoundedCornerShape(12.dp),
        medium = RoundedCornerShape(20.dp),
        large = RoundedCornerShape(24.dp),
        extraLarge = RoundedCornerShape(28.dp)
    )

    @Composable
    fun AppTheme(
        darkTheme: Boolean = isSystemInDarkTheme(),
        dynamicColor: Boolean = true,
        content: @Composable () -> Unit
    ) {
        // Dynamic schemes exist only from API 31, so older devices, or a false dynamicColor, get
        // the stock light or dark scheme.
        val colorScheme = if (dynamicColor && Build.VERSION.SDK_INT >= 31) {
            if (darkTheme) dynamicDarkColorScheme(LocalContext.current)
            else dynamicLightColorScheme(LocalContext.current)
        } else {
            if (darkTheme) darkColorScheme() else lightColorScheme()
        }

        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography(),
            shapes = shapes,
            content = content
        )
    }
}
