/*
 * A no-argument callback that only ever sets the shared hub-open flag to true.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

// Opens the hub.
internal class OpenHub(private val hubOpenState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        hubOpenState.value = true
    }
}
