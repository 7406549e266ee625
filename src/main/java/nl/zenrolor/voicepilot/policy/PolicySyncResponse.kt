package nl.zenrolor.voicepilot.policy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Policy sync response: either unchanged or carrying a new bundle. */
@Serializable
data class PolicySyncResponse(
    val unchanged: Boolean,
    @SerialName("policy_version") val policyVersion: String,
    @SerialName("schema_version") val schemaVersion: Int = 1,
    @SerialName("active_run_id") val activeRunId: String? = null,
    val bundle: VoicePolicyBundle? = null,
)
