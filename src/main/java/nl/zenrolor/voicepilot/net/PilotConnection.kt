package nl.zenrolor.voicepilot.net

/**
 * Zuivere afleiding van de pilot-verbindingsstatus uit de gepairde/sync-feiten.
 *
 * - [lastFailureMillis] duidt de meest recente mislukte poging, [lastErrorCode] de
 *   foutcode daarvan.
 * - een mislukking is actueel wanneer er daarna geen succes is geweest.
 */
object PilotConnection {
    fun evaluate(
        paired: Boolean,
        lastSuccessMillis: Long?,
        lastFailureMillis: Long?,
        lastErrorCode: String?,
    ): PilotConnectionStatus {
        if (!paired) {
            return PilotConnectionStatus(PilotConnectionState.NOT_PAIRED)
        }
        // A failure at the same millisecond as the success still counts as current, and a failure
        // with no success yields SYNC_FAILED rather than NEVER_SYNCED.
        if (lastFailureMillis != null && (lastSuccessMillis == null || lastFailureMillis >= lastSuccessMillis)) {
            return PilotConnectionStatus(PilotConnectionState.SYNC_FAILED, lastSuccessMillis, lastErrorCode)
        }
        // Only reached with neither timestamp set.
        if (lastSuccessMillis == null) {
            return PilotConnectionStatus(PilotConnectionState.NEVER_SYNCED, null, lastErrorCode)
        }
        return PilotConnectionStatus(PilotConnectionState.CONNECTED, lastSuccessMillis)
    }

    /** Korte Nederlandstalige "hoe lang geleden" voor [lastSuccessMillis] t.o.v. [nowMillis]. */
    fun relativeSince(
        lastSuccessMillis: Long?,
        nowMillis: Long,
    ): String {
        if (lastSuccessMillis == null) return "nog niet"
        // Negative elapsed time is clamped to zero. Example: 7,200,000 ms gives 7,200 s, shown as
        // "2 uur geleden".
        val seconds = ((nowMillis - lastSuccessMillis) / 1000L).coerceAtLeast(0L)
        return when {
            seconds < 10L -> "net nu"
            seconds < 60L -> "$seconds sec geleden"
            // Integer division rounds down, so 119 s shows "1 min geleden".
            seconds < 3_600L -> "${seconds / 60} min geleden"
            seconds < 86_400L -> "${seconds / 3_600} uur geleden"
            else -> "${seconds / 86_400} dag(en) geleden"
        }
    }
}
