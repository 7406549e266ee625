/*
 * Plain () -> Unit handler that raises the shared settings flag and never clears it.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

// Opens the settings screen.
internal class OpenSettings(private val settingsOpenState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        settingsOpenState.value = true
    }
}
