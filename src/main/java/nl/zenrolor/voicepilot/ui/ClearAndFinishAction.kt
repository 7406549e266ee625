package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

internal class ClearAndFinishAction(
    private val exit: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        // Lees de exit-handler, wis 'm en roep 'm daarna aan.
        val done = exit.value
        // Cleared before the call so a handler that triggers another exit finds no stale handler
        // and cannot run twice.
        exit.value = null
        done?.invoke()
    }
}
