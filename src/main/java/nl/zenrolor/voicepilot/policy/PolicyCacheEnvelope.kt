package nl.zenrolor.voicepilot.policy

import kotlinx.serialization.Serializable

/**
 * The local cache of the settings bundle, together with the time it was fetched and the time
 * of the last sync.
 */
@Serializable
data class PolicyCacheEnvelope(
    val bundle: VoicePolicyBundle,
    val fetchedAtMillis: Long,
    val lastSyncMillis: Long,
)
