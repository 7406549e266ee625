/*
 * Confirms a card deletion: it clears the held card, then deletes that card in a coroutine,
 * passing the tick counter along.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zenrolor.voicepilot.net.CardDto

private class CardDeleteClick(
    private val scope: CoroutineScope,
    private val del: MutableState<CardDto?>,
    private val card: CardDto,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The held card is cleared before the launch, so this does not wait for the deletion to
        // finish.
        setCardDel(del, null)
        scope.launch { deleteCard(card, tick) }
    }
}
