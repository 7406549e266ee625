package nl.zenrolor.voicepilot.ui

/**
 * Map/perspectief van het Mail-overzicht. [key] is de technische sleutel, [label] de getoonde naam.
 */
enum class MailFolder(val key: String, val label: String) {
    /**
     * key is the technical value and label the shown text, so only label should change for
     * display.
     */
    Inbox("inbox", "Inbox"),
    Sent("sent", "Verzonden"),
    Drafts("drafts", "Concepten"),
    Trash("trash", "Verwijderd"),
}
