/*
 * Turns an email callback into a no-argument click action that passes the contact's value.
 */
package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.net.SuggestContact

internal class FoundDataCardEmailClick(
    private val onEmail: (String) -> Unit,
    private val contact: SuggestContact,
) : () -> Unit {
    override fun invoke() = onEmail(contact.value)
}
