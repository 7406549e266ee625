package nl.zenrolor.voicepilot.net

/** Outcome of redeeming a pairing code. */
sealed interface PairingResult {
    data class Paired(val deviceId: String, val schemaVersion: Int) : PairingResult
    /** [code]: invalid_code, already_used, expired, not_in_pilot, rate_limited, network_error... */
    data class Failure(val code: String) : PairingResult
}
