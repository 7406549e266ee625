/*
 * Saves a contact's profile, then clears the busy flag and posts a Dutch success or failure
 * notice; the caller's onChanged runs only on success.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState
import nl.zenrolor.voicepilot.net.VoiceContextDto

internal class ContactProfileSaver(
    private val onChanged: () -> Unit,
    private val relationshipId: String,
    private val pid: String,
    private val contexts: List<VoiceContextDto>,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
) {
    suspend fun save() {
        // A null result means the request failed
        val ok = call(ContactProfileSetRequest(relationshipId, pid, contexts)) != null
        // Busy is cleared for either result, before the notice is set.
        setContactBusy(busy, false)
        setContactNotice(notice, if (ok) "Profiel gewijzigd." else "Profiel wijzigen is niet gelukt.")
        if (ok) onChanged()
    }
}
