package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.net.VoiceContactDto

/** Default content type: every row has none. */
object ContactListNullContentType : (VoiceContactDto) -> Nothing? {
  /**
   * Returning null puts every row in one shared content type.
   */
  override fun invoke(contact: VoiceContactDto): Nothing? = null
}
