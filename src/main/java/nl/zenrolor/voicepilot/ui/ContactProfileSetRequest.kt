/*
 * Request that sets a contact's profile id and voice context through the API.
 */
package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.PilotCredentials
import nl.zenrolor.voicepilot.net.VoiceContextDto

internal class ContactProfileSetRequest(
    private val relationshipId: String,
    private val pid: String,
    private val contexts: List<VoiceContextDto>,
) : (PilotCredentials) -> ApiResult<Unit> {
    /**
     * Only the first context's id is sent; an empty list sends null instead.
     */
    override fun invoke(creds: PilotCredentials) =
        ZenrolorApp.api.setContactProfile(creds, relationshipId, pid, contexts.firstOrNull()?.contextId)
}
