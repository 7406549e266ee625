/*
 * Re-exposes WebTokens palette colors and the large radius under shorter names, each read once
 * when the object initializes.
 */
package nl.zenrolor.voicepilot.ui

/**
 * Alias-object met de paletkleuren en de standaardradius uit [WebTokens].
 */
object ThemeColors {
    val Background = WebTokens.background
    val Foreground = WebTokens.foreground
    val Primary = WebTokens.primary
    val PrimarySoft = WebTokens.primaryTile
    val Muted = WebTokens.muted
    val MutedFg = WebTokens.mutedForeground
    val Border = WebTokens.border
    val Security = WebTokens.security
    val SecuritySoft = WebTokens.securityTile
    val Success = WebTokens.success
    val Warning = WebTokens.warning
    val Destructive = WebTokens.destructive
    /**
     * Radius is the large radius token, not the small or medium one.
     */
    val Radius = WebTokens.radiusLg
}
