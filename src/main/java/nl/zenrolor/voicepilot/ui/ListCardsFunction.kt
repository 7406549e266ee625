/*
 * Fetches the card list for the given credentials through the shared `ZenrolorApp.api`, packaged
 * as a function object that returns that call's `ApiResult`.
 */
package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.CardsResponse
import nl.zenrolor.voicepilot.net.PilotCredentials

private object ListCardsFunction : (PilotCredentials) -> ApiResult<CardsResponse> {
    override fun invoke(credentials: PilotCredentials): ApiResult<CardsResponse> {
        return ZenrolorApp.api.listCards(credentials)
    }
}
