/*
 * Request object that, given credentials, fetches the avatar of one contact by its relationship id
 * through the shared API client.
 */
package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.AvatarResponse
import nl.zenrolor.voicepilot.net.PilotCredentials

internal class ContactAvatarFetch(
    private val relationshipId: String,
) : (PilotCredentials) -> ApiResult<AvatarResponse> {
    override fun invoke(creds: PilotCredentials) = ZenrolorApp.api.getContactAvatar(creds, relationshipId)
}
