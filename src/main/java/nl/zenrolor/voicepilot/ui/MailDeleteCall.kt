/*
 * Request that deletes one mail by id through the shared API client, using the given credentials.
 */
package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.PilotCredentials

internal class MailDeleteCall(
    private val id: String,
) : (PilotCredentials) -> ApiResult<Unit> {
    override fun invoke(creds: PilotCredentials) = ZenrolorApp.api.deleteMail(creds, id)
}
