/*
 * Holds the app's color palette as top-level constants and applies part of it through a Material 3
 * dark color scheme in NvrTVTheme. Constants not mapped into that scheme can only be reached by
 * referencing them directly.
 */
package com.elsazo.nvrtv.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val BgPrimary = Color(0xFF0D1117)
val BgCard = Color(0xFF161B22)
val BgElevated = Color(0xFF21262D)
val BgHover = Color(0xFF30363D)
val Accent = Color(0xFF58A6FF)
val AccentHover = Color(0xFF79C0FF)
val Success = Color(0xFF3FB950)
val Warning = Color(0xFFD29922)
val Error = Color(0xFFF85149)
val TextPrimary = Color(0xFFF0F6FC)
val TextSecondary = Color(0xFF8B949E)
val TextTertiary = Color(0xFF484F58)
val BorderSubtle = Color(0xFF30363D)

@Composable
fun NvrTVTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent,
            secondary = AccentHover,
            background = BgPrimary,
            surface = BgCard,
            error = Error,
        ),
        content = content,
    )
}
