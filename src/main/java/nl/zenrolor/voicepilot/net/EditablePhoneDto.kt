/*
 * Serializable phone entry; missing JSON fields fall back to defaults, label to mobiel.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EditablePhoneDto(
    @SerialName("field_id") val fieldId: String = "",
    val revision: String = "",
    val value: String = "",
    val label: String = "mobiel",
    val description: String? = null,
    @SerialName("id_tag") val idTag: String? = null,
) {
    /**
     * Hides all field values, including the number, from string output.
     */
    override fun toString(): String = "EditablePhoneDto(redacted)"
}
