package nl.zenrolor.voicepilot.telecom

/**
 * One currently ringing entry with its line attribution, consumed by
 * [RingingLineResolver].
 */
data class RingingLineSignal(
    val subscriptionId: Int,
    val slotIndex: Int?,
    val carrierName: String?,
    val observedAtElapsedMillis: Long,
) {
    /** Canonical key for this signal's line. */
    val lineKey: String
        get() = lineKeyForSubscription(subscriptionId)
}
