/*
 * Asks the shared API for the contact IDs of a voice contact's relationship, and returns null
 * instead of an API result whenever that call throws anything.
 */
package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.MyContactIdsDto
import nl.zenrolor.voicepilot.net.PilotCredentials
import nl.zenrolor.voicepilot.net.VoiceContactDto

internal suspend fun fetchMyContactIds(
    credentials: PilotCredentials,
    dto: VoiceContactDto,
): ApiResult<MyContactIdsDto>? =
    try {
        ZenrolorApp.api.contactIds(credentials, dto.relationshipId)
    } catch (_: Throwable) {
        null
    }
