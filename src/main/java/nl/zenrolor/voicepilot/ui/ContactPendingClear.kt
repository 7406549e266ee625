/*
 * Callback that resets the pending contact string to null when invoked.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

internal class ContactPendingClear(
    private val pending: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setContactPending(pending, null)
    }
}
