/*
 * Plain () -> Unit handler that writes Contacts into the shared DialerTab state, replacing any
 * current tab.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

// Selects the Contacts tab.
internal class SelectContactsTab(private val tabState: MutableState<DialerTab>) : () -> Unit {
    override fun invoke() {
        tabState.value = DialerTab.Contacts
    }
}
