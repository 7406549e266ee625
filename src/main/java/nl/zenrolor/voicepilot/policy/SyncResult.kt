/*
 * Closed set of policy sync outcomes: Updated and Unchanged carry the policy version, and Failed
 * carries a code.
 */
package nl.zenrolor.voicepilot.policy

sealed interface SyncResult {
    data class Updated(val policyVersion: String) : SyncResult
    data class Unchanged(val policyVersion: String) : SyncResult
    data object Throttled : SyncResult
    data object NotConfigured : SyncResult
    data class Failed(val code: String) : SyncResult
}
