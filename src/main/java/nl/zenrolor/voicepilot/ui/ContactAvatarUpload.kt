/*
 * Request object that uploads raw image bytes as a contact's avatar, sending them as Base64 text.
 */
package nl.zenrolor.voicepilot.ui

import android.util.Base64
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.AvatarResponse
import nl.zenrolor.voicepilot.net.PilotCredentials

internal class ContactAvatarUpload(
    private val relationshipId: String,
    private val bytes: ByteArray,
) : (PilotCredentials) -> ApiResult<AvatarResponse> {
    /**
     * NO_WRAP keeps the Base64 text on a single line, with no line breaks inserted.
     */
    override fun invoke(creds: PilotCredentials) =
        ZenrolorApp.api.setContactAvatar(creds, relationshipId, Base64.encodeToString(bytes, Base64.NO_WRAP))
}
