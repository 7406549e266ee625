/*
 * Deletes a mail, then calls onBack whatever the request's result.
 */
package nl.zenrolor.voicepilot.ui

internal class MailDeleteSaver(
    private val onBack: () -> Unit,
    private val id: String,
) {
    suspend fun delete() {
        call(MailDeleteCall(id))
        onBack()
    }
}
