package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.mutableStateOf

/**
 * App-brede staat van de Mail-module: de gekozen map (perspectief) van het Mail-overzicht.
 */
object MailContextState {
    /**
     * Backed by Compose state so every composable that reads folder recomposes when it changes;
     * starts at Inbox.
     */
    private val folderState = mutableStateOf(MailFolder.Inbox)
    var folder: MailFolder
        get() = folderState.value
        set(v) {
            folderState.value = v
        }
}
