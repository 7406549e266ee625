package nl.zenrolor.voicepilot.phone

/**
 * One entry from the system call log.
 */
data class RecentCall(
    /** Call log `_ID`. */
    val id: Long,
    /** Raw number string as recorded, or null. */
    val number: String?,
    /** System-cached caller name from the call log. */
    val cachedName: String?,
    /** System-cached photo URI, or null. */
    val photoUri: String?,
    val direction: RecentDirection,
    val timestampMillis: Long,
    val durationSeconds: Long,
    /**
     * The call log's `PHONE_ACCOUNT_ID` — the line the call was placed/received on. Null when
     * not recorded.
     */
    val phoneAccountId: String? = null,
)
