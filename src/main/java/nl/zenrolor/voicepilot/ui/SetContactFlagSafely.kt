package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.PilotCredentials

/** Sets a contact flag; any failure of the call yields null instead of throwing. */
internal suspend fun setContactFlagSafely(
    credentials: PilotCredentials,
    id: String,
    flag: String,
    enabled: Boolean,
) = runCatching { ZenrolorApp.api.setContactFlag(credentials, id, flag, enabled) }.getOrNull()
