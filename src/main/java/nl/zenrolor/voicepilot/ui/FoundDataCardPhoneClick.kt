/*
 * Turns a phone callback into a no-argument click action that passes the contact's value.
 */
package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.net.SuggestContact

internal class FoundDataCardPhoneClick(
    private val onPhone: (String) -> Unit,
    private val contact: SuggestContact,
) : () -> Unit {
    override fun invoke() = onPhone(contact.value)
}
