package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/** Response for a created contact: the id of the created contact relationship. */
@Serializable
data class CreateContactResponse(
    val relationship_id: String = "",
) {
    /**
     * Shows at most the first 8 characters of the id; shorter ids print whole.
     */
    override fun toString(): String = "CreateContactResponse(id=${relationship_id.take(8)}…)"
}
