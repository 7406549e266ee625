package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.net.VoiceContactDto

/** Maps a row index to the content type of the item at that index. */
class ContactListContentTypeOf(
  private val contentType: (VoiceContactDto) -> Any?,
  private val items: List<VoiceContactDto>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // The index must be within items; the result is whatever contentType returns for that item,
    // possibly null.
    return contentType(items[index])
  }
}
