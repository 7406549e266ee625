package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/**
 * One existing-contact match, tagged with a `reason`.
 *
 * `toString()` shows only the `reason`, never any label.
 */
@Serializable
data class ExistingContactDto(
	val relationship_id: String = "",
	val label: String? = null,
	val profile_label: String? = null,
	val reason: String? = null,
) {
	/**
	 * Leaving relationship_id, label and profile_label out keeps contact identifiers and names out
	 * of logs that print this object.
	 */
	override fun toString(): String = "ExistingContactDto(reason=$reason)"
}
