/*
 * Clears the stored exit handler without invoking it, unlike ClearAndFinishAction.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

internal class ClearExitAction(
    private val exit: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        exit.value = null
    }
}
