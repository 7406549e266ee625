/*
 * Callback that closes the card delete prompt by setting the held card to null.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState
import nl.zenrolor.voicepilot.net.CardDto

private class CardDeleteCancel(
    private val del: MutableState<CardDto?>,
) : () -> Unit {
    override fun invoke() {
        setCardDel(del, null)
    }
}
