package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

/**
 * Discards the pending choice without saving.
 */
private class ContactPendingClear(
    private val pending: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setContactPending(pending, null)
    }
}
