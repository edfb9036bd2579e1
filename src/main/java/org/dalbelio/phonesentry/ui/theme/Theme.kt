/*
 * Picks a Material 3 color scheme and supplies it to everything composed inside the theme. When
 * dynamic color is enabled, it is taken from the device through the current Context. Only when it
 * is off do the two fixed palettes below apply, chosen by the dark flag.
 */
package org.dalbelio.phonesentry.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Fixed light palette; roles not listed here keep the lightColorScheme defaults.
 */
private val LightScheme = lightColorScheme(
    primary = Color(0xFF2E6B34),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFB1F1AF),
    onPrimaryContainer = Color(0xFF00210A),
    secondary = Color(0xFF52634F),
    onSecondary = Color(0xFFFFFFFF),
    background = Color(0xFFFCFAF5),
    onBackground = Color(0xFF1A1C18),
    surface = Color(0xFFFCFAF5),
    onSurface = Color(0xFF1A1C18),
    surfaceVariant = Color(0xFFDEE5D8),
    onSurfaceVariant = Color(0xFF45483F),
    error = Color(0xFFB3261E),
    onError = Color(0xFFFFFFFF),
    outline = Color(0xFF73796E),
)

/**
 * Fixed dark palette, used only when dynamicColor is false and darkTheme is true; unlisted roles
 * keep the darkColorScheme defaults.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFF96D495),
    onPrimary = Color(0xFF00390F),
    primaryContainer = Color(0xFF14521E),
    onPrimaryContainer = Color(0xFFB1F1AF),
    secondary = Color(0xFFB9CCB4),
    onSecondary = Color(0xFF243424),
    background = Color(0xFF13140F),
    onBackground = Color(0xFFE3E3DB),
    surface = Color(0xFF13140F),
    onSurface = Color(0xFFE3E3DB),
    surfaceVariant = Color(0xFF43483F),
    onSurfaceVariant = Color(0xFFC5C8BC),
    error = Color(0xFFF2B8B5),
    onError = Color(0xFF601410),
    outline = Color(0xFF8D9387),
)

/**
 * App theme: Material 3 dynamic color when [dynamicColor] is set, otherwise the static
 * light/dark schemes above.
 */
@Composable
fun PbwcTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Branch order matters: with dynamicColor true and darkTheme false, the first branch yields
    // dynamicLightColorScheme, so LightScheme is not reached.
    val colorScheme = when {
        dynamicColor -> if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        darkTheme -> DarkScheme
        else -> LightScheme
    }
    // Only colorScheme is overridden; typography and shapes stay at the MaterialTheme defaults.
    MaterialTheme(colorScheme = colorScheme, content = content)
}
