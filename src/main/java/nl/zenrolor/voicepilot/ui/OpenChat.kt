package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

// Opens the chat with no target selected.
internal class OpenChat(
    private val chatTargetState: MutableState<String?>,
    private val chatOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The target is cleared before opening, so a target left from an earlier chat never
        // carries over.
        chatTargetState.value = null
        chatOpenState.value = true
    }
}
