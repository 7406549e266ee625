package nl.zenrolor.voicepilot.ui

/** Tabs van de telefoon-shell. */
internal enum class PhoneTab(val label: String) {
    /**
     * Label is the visible tab text, so renaming it changes the UI.
     */
    HOME("Home"),
    RECENTS("Recent"),
    CONTACTS("Contacten"),
    KEYPAD("Toetsen"),
}
