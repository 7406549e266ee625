package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/**
 * Response holding a contact's editable phone entries. A wrapper so the decode mirrors
 * `{"phones": [...]}`.
 */
@Serializable
data class ContactPhonesResponse(
    val phones: List<EditablePhoneDto> = emptyList(),
) {
    /**
     * Unlike the profiles response, this prints every entry through EditablePhoneDto's own
     * toString.
     */
    override fun toString(): String = "ContactPhonesResponse(phones=$phones)"
}
