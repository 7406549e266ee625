/*
 * Switches the shared tab state to the keypad tab whenever invoked.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

private class SelectKeypadTab(
    private val tab: MutableState<PhoneTab>,
) : () -> Unit {
    override fun invoke() {
        tab.value = PhoneTab.KEYPAD
    }
}
