package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.net.VoiceContactDto

/** Maps a row index to the key of the item at that index. */
class ContactListItemKeyOf(
  private val key: (VoiceContactDto) -> Any,
  private val items: List<VoiceContactDto>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    // The index must be within items, or the list lookup throws.
    return key(items[index])
  }
}
