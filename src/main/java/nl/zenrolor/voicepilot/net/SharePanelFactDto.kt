/*
 * Serializable labelled fact with proof status and masking flag.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/**
 * Defaults fill absent fields on decode.
 */
@Serializable
data class SharePanelFactDto(
    val label: String = "",
    val value: String = "",
    val proof: String = "verified",
    val masked: Boolean = false,
)
