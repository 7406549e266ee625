/*
 * Handles the mail delete action: it turns the confirmation flag off, then deletes the mail and
 * calls onBack in a coroutine.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class MailDeleteClick(
    private val scope: CoroutineScope,
    private val confirm: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        setMailConfirm(confirm, false)
        scope.launch { MailDeleteSaver(onBack, id).delete() }
    }
}
