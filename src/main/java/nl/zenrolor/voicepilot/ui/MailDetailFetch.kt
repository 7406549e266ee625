/*
 * Request that reads the full detail of one mail by id, using the credentials the caller passes
 * in.
 */
package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.MailDetailResponse
import nl.zenrolor.voicepilot.net.PilotCredentials

private class MailDetailFetch(
    private val id: String,
) : (PilotCredentials) -> ApiResult<MailDetailResponse> {
    override fun invoke(creds: PilotCredentials) = ZenrolorApp.api.readMail(creds, id)
}
