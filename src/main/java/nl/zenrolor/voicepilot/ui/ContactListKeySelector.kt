package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.net.VoiceContactDto

/** Keys contact rows by their relationship id. */
internal object ContactListKeySelector : (VoiceContactDto) -> Any {
  /**
   * Relationship ids serve as list keys, so they must be unique among the rows.
   */
  override fun invoke(contact: VoiceContactDto): String = contact.relationshipId
}
