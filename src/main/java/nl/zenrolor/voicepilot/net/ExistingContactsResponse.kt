package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/**
 * List of existing-contact matches. Defaults to an empty list when the
 * field is absent.
 */
@Serializable
data class ExistingContactsResponse(
	val matches: List<ExistingContactDto> = emptyList(),
) {
	/**
	 * Only the match count is printed, so logging a response never shows any entry's labels.
	 */
	override fun toString(): String = "ExistingContactsResponse(n=${matches.size})"
}
