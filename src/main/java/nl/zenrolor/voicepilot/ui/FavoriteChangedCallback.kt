/*
 * Passes each reported Boolean, together with the held favorite state, to setFavorite.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

internal class FavoriteChangedCallback(private val favorite: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(newValue: Boolean) {
        setFavorite(favorite, newValue)
    }
}
