package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState
import nl.zenrolor.voicepilot.net.CardDto

// Puts the card into the state that holds the card being shown.
private class ShowCardAction(private val card: CardDto, private val shown: MutableState<CardDto?>) : () -> Unit {
    /**
     * Replacing the state value makes readers of shown see this card.
     */
    override fun invoke() {
        shown.value = card
    }
}
