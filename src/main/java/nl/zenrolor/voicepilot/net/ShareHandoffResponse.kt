package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/** Redacted `toString`: toont alleen de eerste 8 tekens van handoff_id. */
@Serializable
data class ShareHandoffResponse(
    val handoff_id: String = "",
    val expires_at: String = "",
    val category: String = "",
) {
    /**
     * Expiry and category are left out; ids shorter than eight characters print in full.
     */
    override fun toString(): String =
        "ShareHandoffResponse(id=${handoff_id.take(8)}…)"
}
