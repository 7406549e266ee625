package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.PilotCredentials
import nl.zenrolor.voicepilot.net.VoiceContactDto

/** Fetches the merchant directions of the contact; any failure of the call yields null. */
internal suspend fun merchantDirectionsSafely(
    credentials: PilotCredentials,
    dto: VoiceContactDto,
) = runCatching { ZenrolorApp.api.merchantDirections(credentials, dto.relationshipId) }.getOrNull()
