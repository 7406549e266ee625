/*
 * Draws a 16 dp star icon in WebTokens.primary, choosing a filled or outlined star and a matching
 * description from the favorite state.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FavoriteIcon(private val favorite: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        val vector = if (isFavorite(favorite)) Icons.Filled.Star else Icons.Outlined.StarOutline
        // Uses the same isFavorite check as the icon, so the description text matches the star
        // shown.
        val s = if (isFavorite(favorite)) "Verwijder uit favorieten" else "Markeer als favoriet"
        Icon(vector, s, Modifier.size(16.dp), WebTokens.primary)
    }
}
