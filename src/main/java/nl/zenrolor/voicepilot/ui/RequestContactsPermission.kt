/*
 * Hands READ_CONTACTS to the supplied permission launcher each time it is invoked.
 */
package nl.zenrolor.voicepilot.ui

import android.Manifest

private class RequestContactsPermission(
    private val contactsLauncher: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = contactsLauncher(Manifest.permission.READ_CONTACTS)
}
