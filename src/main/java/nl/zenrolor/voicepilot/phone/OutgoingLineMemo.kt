package nl.zenrolor.voicepilot.phone

/**
 * The line the most recent outgoing call was placed on, remembered when
 * [OutboundCaller.place] issued the Telecom request. Kept in memory only.
 */
data class OutgoingLineMemo(
    /** The placed SIM's phone-account id, or null. */
    val accountId: String?,
    /** The display label of that SIM. */
    val label: String,
    /** Wall-clock millis at which the call was placed. */
    val atMillis: Long,
)
