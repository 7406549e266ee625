package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.net.VoiceContactDto

/** Opens this row's contact card on tap. */
internal class ContactListRowOpener(
  private val onOpen: (VoiceContactDto) -> Unit,
  private val contact: VoiceContactDto,
) : () -> Unit {
  override fun invoke() {
    // The contact is captured when the row is built, so the tap opens that row's data.
    onOpen(contact)
  }
}
