package nl.zenrolor.voicepilot.ui

import androidx.compose.ui.graphics.Color

/**
 * Per-bron-kleur: zachte container + scherpe icoon-kleur.
 */
internal data class Accent(val icon: Color, val container: Color)
