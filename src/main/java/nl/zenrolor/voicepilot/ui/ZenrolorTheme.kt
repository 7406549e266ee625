/*
 * Builds a light Material 3 theme from WebTokens. Top-level color aliases, a color scheme and a
 * shape scale are fixed once when the file loads, and ZenrolorTheme passes the scheme and shapes
 * to MaterialTheme around its content. No dark scheme is defined here, so content always gets
 * these light values whatever the system setting.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Kleuraliassen voor de app; alle waarden komen uit [WebTokens].
 */
val ZenrolorBlue = WebTokens.primary
/**
 * The dark blue alias is the accent foreground token, the same one used as onPrimaryContainer
 * below.
 */
val ZenrolorBlueDark = WebTokens.accentForeground
val ZenrolorGreen = WebTokens.success
val ZenrolorRed = WebTokens.destructive
/**
 * Amber takes the warning text token rather than the warning color that ThemeColors.Warning uses.
 */
val ZenrolorAmber = WebTokens.warningText
val ZenrolorPurple = WebTokens.security

/** Licht kleurenschema op basis van [WebTokens]. */
private val scheme =
    lightColorScheme(
        primary = WebTokens.primary,
        onPrimary = WebTokens.primaryForeground,
        primaryContainer = WebTokens.accent,
        onPrimaryContainer = WebTokens.accentForeground,
        secondary = WebTokens.secondary,
        onSecondary = WebTokens.secondaryForeground,
        secondaryContainer = WebTokens.secondary,
        onSecondaryContainer = WebTokens.secondaryForeground,
        tertiary = WebTokens.security,
        onTertiary = Color.White,
        tertiaryContainer = WebTokens.securityTile,
        onTertiaryContainer = WebTokens.securityForeground,
        background = WebTokens.background,
        onBackground = WebTokens.foreground,
        surface = WebTokens.card,
        onSurface = WebTokens.foreground,
        surfaceVariant = WebTokens.muted,
        onSurfaceVariant = WebTokens.mutedForeground,
        surfaceTint = Color.Transparent,
        error = WebTokens.destructive,
        onError = Color.White,
        errorContainer = WebTokens.destructive.copy(alpha = 0.1f),
        onErrorContainer = WebTokens.destructive,
        outline = WebTokens.border,
        outlineVariant = WebTokens.border,
    )

/**
 * Maps the five Material shape sizes in order to the radius tokens from small to 2xl, so medium
 * matches ThemeColors.Radius.
 */
private val shapes =
    Shapes(
        extraSmall = RoundedCornerShape(WebTokens.radiusSm),
        small = RoundedCornerShape(WebTokens.radiusMd),
        medium = RoundedCornerShape(WebTokens.radiusLg),
        large = RoundedCornerShape(WebTokens.radiusXl),
        extraLarge = RoundedCornerShape(WebTokens.radius2xl),
    )

/** Licht app-thema met het kleurenschema en de vormen hierboven. */
@Composable
fun ZenrolorTheme(content: @Composable () -> Unit) {
    // Typography is not passed, so MaterialTheme's default applies.
    MaterialTheme(colorScheme = scheme, shapes = shapes, content = content)
}
