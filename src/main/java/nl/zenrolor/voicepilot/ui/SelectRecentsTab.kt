/*
 * Plain () -> Unit handler that writes Recents into the shared DialerTab state, replacing any
 * current tab.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

// Selects the Recents tab.
internal class SelectRecentsTab(private val tabState: MutableState<DialerTab>) : () -> Unit {
    override fun invoke() {
        tabState.value = DialerTab.Recents
    }
}
