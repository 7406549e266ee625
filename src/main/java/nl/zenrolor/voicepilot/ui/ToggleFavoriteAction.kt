/*
 * Builds a no-argument action that calls toggle with the favorite method, the inverse of the
 * current favorite state, a busy flag and an error message.
 */
package nl.zenrolor.voicepilot.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import nl.zenrolor.voicepilot.net.VoiceContactDto

internal class ToggleFavoriteAction(
    private val favorite: MutableState<Boolean>,
    private val contact: VoiceContactDto,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        toggle(
            contact = contact,
            scope = scope,
            busySetter = busy,
            ctx = ctx,
            method = "favorite",
            newValue = !isFavorite(favorite),
            onChanged = FavoriteChangedCallback(favorite),
            errorMessage = "Favoriet wijzigen is niet gelukt."
        )
    }
}
