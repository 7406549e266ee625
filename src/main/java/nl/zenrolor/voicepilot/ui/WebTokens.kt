/*
 * Holds the app's visual constants in one object: colors, corner radii, sizes, spacing and two
 * text styles. Some tokens are built from earlier ones, and the object sets every value once, in
 * declaration order, on first access.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/**
 * Design tokens (colors, radii, sizes) as fixed values.
 */
object WebTokens {
    // Surfaces
    val background = Color(0xFFF8FAFC)
    val foreground = Color(0xFF0B1723)
    val card = Color(0xFFFFFFFF)
    // Primary
    val primary = Color(0xFF1779E1)
    val primaryForeground = Color(0xFFF9FCFF)
    val secondary = Color(0xFFEDF2F8)
    val secondaryForeground = Color(0xFF122334)
    val muted = Color(0xFFF0F4F9)
    val mutedForeground = Color(0xFF5C6B7A)
    val accent = Color(0xFFE0ECFC)
    val accentForeground = Color(0xFF002C5E)
    // Semantic channel tokens
    val success = Color(0xFF33AC5A)
    val successText = Color(0xFF067132)
    val warning = Color(0xFFFBA100)
    val warningForeground = Color(0xFF311D03)
    val warningText = Color(0xFF934F00)
    val security = Color(0xFF815AE4)
    val securityForeground = Color(0xFF4F259E)
    val destructive = Color(0xFFE62C2C)
    val whatsapp = Color(0xFF33D977)
    val whatsappForeground = Color(0xFF007D69)
    val border = Color(0xFFE0E5EB)
    /**
     * Primary at 10% alpha; it must stay below primary, which has to be initialized first.
     */
    val primaryTile = primary.copy(alpha = 0.10f)
    val securityTile = security.copy(alpha = 0.10f)

    // Radii
    val radiusSm = 6.dp
    val radiusMd = 8.dp
    val radiusLg = 10.dp
    val radiusXl = 14.dp
    val radius2xl = 18.dp

    val tileSize = 44.dp

    // Spacing and text tokens of the login card
    val s3 = 12.dp
    val s5 = 20.dp
    /**
     * Alias: it follows any change to mutedForeground.
     */
    val textMuted = mutedForeground
    /**
     * Same color as mutedForeground at 75% opacity.
     */
    val textSubtle = mutedForeground.copy(alpha = 0.75f)
    val body = TextStyle(fontSize = 15.sp, color = foreground)
    /**
     * No color is set, so text color comes from the caller or surrounding content.
     */
    val small = TextStyle(fontSize = 13.sp)

    /** Reserved bottom space for the mobile app navigation. */
    val mobileNavHeight = 114.dp
}
