package nl.zenrolor.voicepilot.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * Kopieert het mailadres van de ID naar het klembord.
 */
internal class CopyMailAction(
    private val clip: ClipboardManager,
    private val ids: ContactCardModel.IdRows,
) : () -> Unit {
    /**
     * Each invocation overwrites the current clipboard text with the ID's mail value.
     */
    override fun invoke() {
        clip.setText(AnnotatedString(ids.mail.orEmpty()))
    }
}
