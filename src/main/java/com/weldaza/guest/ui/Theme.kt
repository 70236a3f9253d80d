/*
 * Builds one light Material 3 theme from a fixed indigo-and-grey colour scheme, rounded corner
 * sizes and bolder text styles, then wraps content in it. No dark or dynamic colour is chosen
 * here, so every screen inside AppTheme reads the same three private values.
 */
package com.weldaza.guest.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Indigo accent on light grey surfaces.
private val Accent = Color(0xFF4F46E5)
/**
 * Used only as text on the pale primary container, where the darker shade keeps contrast.
 */
private val AccentDark = Color(0xFF4338CA)
/**
 * Ink is text colour on both background and surface; Muted only on surfaceVariant.
 */
private val Ink = Color(0xFF18181B)
private val Muted = Color(0xFF6B7280)

/**
 * Roles not listed, such as tertiary, keep lightColorScheme's defaults.
 */
private val Colors = lightColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEEF2FF),
    onPrimaryContainer = AccentDark,
    secondary = Accent,
    onSecondary = Color.White,
    background = Color(0xFFF7F7F8),
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Color(0xFFF3F3F5),
    onSurfaceVariant = Muted,
    error = Color(0xFFB91C1C),
    onError = Color.White,
    outline = Color(0xFFE4E4E7),
    outlineVariant = Color(0xFFECECEF),
)

// Rounded corner shapes; headings get a heavier weight and tighter letter spacing.
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(7.dp),
    small = RoundedCornerShape(9.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(22.dp),
)

/**
 * Copies the default Typography and changes four styles; titleLarge also becomes 20sp, all others
 * stay default.
 */
private val AppType = Typography().let { base ->
    base.copy(
        headlineSmall = base.headlineSmall.copy(
            fontWeight = FontWeight.Bold,
            letterSpacing = (-0.02).sp,
        ),
        titleLarge = base.titleLarge.copy(
            fontWeight = FontWeight.Bold,
            fontSize = 20.sp,
            letterSpacing = (-0.01).sp,
        ),
        titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        labelLarge = base.labelLarge.copy(fontWeight = FontWeight.SemiBold),
    )
}

/**
 * Composables outside this wrapper read library defaults from MaterialTheme instead.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors, shapes = AppShapes, typography = AppType, content = content)
}
