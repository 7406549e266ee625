package nl.zenrolor.voicepilot.phone

/**
 * A local contact: its [id], display [name], phone [number], and the contact's
 * photo URI as a string ([photoUri], null when absent).
 */
data class LocalContact(
    val id: String,
    val name: String,
    val number: String,
    val photoUri: String?,
    /** Optional underlying contact id. */
    val contactId: String? = null,
)
