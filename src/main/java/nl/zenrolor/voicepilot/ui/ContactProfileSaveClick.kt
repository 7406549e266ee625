/*
 * Handles the save action for a contact's profile: it clears the pending value, marks the contact
 * busy, then runs ContactProfileSaver in a coroutine.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zenrolor.voicepilot.net.VoiceContextDto

internal class ContactProfileSaveClick(
    private val scope: CoroutineScope,
    private val pending: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val onChanged: () -> Unit,
    private val relationshipId: String,
    private val pid: String,
    private val contexts: List<VoiceContextDto>,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setContactPending(pending, null)
        // Busy is set synchronously before the launch, and ContactProfileSaver sets it back to
        // false once the request returns.
        setContactBusy(busy, true)
        scope.launch {
            ContactProfileSaver(
                onChanged, relationshipId, pid, contexts, busy, notice
            ).save()
        }
    }
}
