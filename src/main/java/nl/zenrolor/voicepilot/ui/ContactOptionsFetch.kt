/*
 * Stateless request that lists the contact options for the given credentials; as an object, one
 * shared instance serves every caller.
 */
package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.ContactOptionsResponse
import nl.zenrolor.voicepilot.net.PilotCredentials

internal object ContactOptionsFetch : (PilotCredentials) -> ApiResult<ContactOptionsResponse> {
    override fun invoke(creds: PilotCredentials) = ZenrolorApp.api.listContactOptions(creds)
}
