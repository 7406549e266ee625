/*
 * Saves the composer's recipient, subject and body fields as a draft, not as a sent mail, by
 * passing every shared Compose state to saveMail. The action works only while an exit handler is
 * set. That handler is passed to saveMail together with the exit state itself.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import nl.zenrolor.voicepilot.net.MailOverviewAliasDto

internal class MailComposerSaveAction(
    private val exit: MutableState<(() -> Unit)?>,
    private val scope: CoroutineScope,
    private val selected: MutableState<MailOverviewAliasDto?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val draftId: MutableState<String?>,
    private val to: MutableState<String>,
    private val cc: MutableState<String>,
    private val bcc: MutableState<String>,
    private val subject: MutableState<String>,
    private val body: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // With no exit handler set, the call returns at once and saveMail is never reached, so
        // nothing is saved.
        val done = exit.value ?: return
        // Bewaar als concept (niet versturen); de exit-handler gaat mee naar de save.
        saveMail(scope, selected, busy, error, draftId, to, cc, bcc, subject, body, exit, false, done)
    }
}
