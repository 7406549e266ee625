/*
 * Returns a card's id as `Any?`, packaged as a reusable function object.
 */
package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.net.CardDto

private object CardIdSelector : (CardDto) -> Any? {
    override fun invoke(card: CardDto): Any? {
        return card.id
    }
}
