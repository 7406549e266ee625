package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.net.VoiceContactDto
import nl.zenrolor.voicepilot.net.VoiceRecentDto

/** One directory refresh result: contacts plus recents, with an optional error. */
internal data class DirectoryLoad(
    val contacts: List<VoiceContactDto>,
    val recents: List<VoiceRecentDto>,
    val error: String?,
)
