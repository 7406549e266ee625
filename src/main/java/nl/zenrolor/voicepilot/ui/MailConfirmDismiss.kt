/*
 * Callback that sets the mail confirmation flag to false when invoked.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

private class MailConfirmDismiss(
    private val confirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setMailConfirm(confirm, false)
    }
}
