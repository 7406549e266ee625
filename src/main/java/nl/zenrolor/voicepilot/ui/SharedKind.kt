package nl.zenrolor.voicepilot.ui

/**
 * Wat voor soort item de gedeelde inhoud is, met een leesbaar label.
 */
enum class SharedKind(val label: String) {
    Link("Link"),
    ContactLike("Contactgegevens"),
    Text("Tekst"),
    Image("Afbeelding"),
    Unsupported("Niet ondersteund"),
}
