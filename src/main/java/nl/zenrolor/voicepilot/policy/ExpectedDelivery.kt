package nl.zenrolor.voicepilot.policy

/** A forwarded call's announced return leg, awaited on [lineKey] until [expiresAtMillis]. */
data class ExpectedDelivery(
    val sessionId: String,
    val marker: String?,
    val lineKey: String,
    val expiresAtMillis: Long,
    /** Caller key of the forwarded call; null when it was anonymous. */
    val callerKey: String?,
)
