/*
 * Builds one dark and one light Material 3 color scheme from the shared palette plus inline
 * colors, then wraps content in MaterialTheme with the chosen scheme and the shared Typography.
 * The dark scheme is picked when darkTheme is true, which by default follows the system setting.
 */
package com.branotix.ax17pro.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not passed here keep the library's default values for that scheme. Both schemes are
 * private values built once, not on each recomposition.
 */
private val DarkColorScheme = darkColorScheme(
    primary = AxPrimaryDark,
    onPrimary = Color(0xFF003544),
    secondary = Color(0xFFB7CBD4),
    onSecondary = Color(0xFF21333B),
    tertiary = Color(0xFFB8D3BA),
    onTertiary = Color(0xFF233526),
    background = AxSurfaceDark,
    onBackground = Color(0xFFE1E5E7),
    surface = AxPanelDark,
    onSurface = Color(0xFFE1E5E7),
    surfaceVariant = Color(0xFF3F484D),
    onSurfaceVariant = Color(0xFFBFC8CC),
    error = Color(0xFFFFB4AB),
    outline = Color(0xFF899297)
)

private val LightColorScheme = lightColorScheme(
    primary = AxPrimary,
    onPrimary = Color.White,
    secondary = AxSecondary,
    onSecondary = Color.White,
    tertiary = AxAccent,
    onTertiary = Color.White,
    background = AxSurface,
    onBackground = Color(0xFF171C1F),
    surface = AxPanel,
    onSurface = Color(0xFF171C1F),
    surfaceVariant = Color(0xFFDDE5E8),
    onSurfaceVariant = Color(0xFF41484C),
    error = AxError,
    outline = Color(0xFF72787C)
)

@Composable
fun AX17ProTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Callers can pass darkTheme explicitly to force one scheme regardless of the system setting.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = Typography,
        content = content
    )
}
