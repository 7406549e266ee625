package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState
import nl.zenrolor.voicepilot.net.CardDto

// Puts the card into the state that holds the card to delete.
internal class DeleteCardAction(private val card: CardDto, private val delete: MutableState<CardDto?>) : () -> Unit {
    /**
     * Only records the card in the state; this action performs no deletion itself.
     */
    override fun invoke() {
        delete.value = card
    }
}
