/*
 * Adapts a contact-open callback into a class implementing (VoiceContactDto) -> Unit, passing each
 * contact straight through to it.
 */
package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.net.VoiceContactDto

/** Forwards a contact to [onOpenGeneralContact]. */
internal class GeneralContactForwarder(
    private val onOpenGeneralContact: (VoiceContactDto) -> Unit,
) : (VoiceContactDto) -> Unit {
    override operator fun invoke(contact: VoiceContactDto) {
        onOpenGeneralContact(contact)
    }
}
