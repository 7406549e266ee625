package nl.zenrolor.voicepilot.phone

/**
 * Process-wide memory of the line the most recent outgoing call was placed on. Written by
 * [OutboundCaller.place] when a SIM is explicitly chosen, so an outgoing call can later name
 * its line.
 *
 * Recency: a remembered line only matters if the call it names is recent, so reads are gated
 * on [WINDOW_MILLIS].
 */
object OutgoingLineMemory {

    /** A remembered line is honoured for a recent outgoing call only. */
    const val WINDOW_MILLIS: Long = 3L * 60L * 1000L

    /**
     * The whole memo is swapped on each write and never mutated; volatile lets readers on other
     * threads see the newest one.
     */
    @Volatile private var memo: OutgoingLineMemo? = null

    /** Record the line the call is being placed on. */
    fun record(accountId: String?, label: String, atMillis: Long) {
        memo = OutgoingLineMemo(accountId, label, atMillis)
    }

    /** Drop any remembered line. */
    fun clear() {
        memo = null
    }

    /**
     * The remembered line if it was captured for a call that is recent enough to name, else null.
     */
    fun current(nowMillis: Long): OutgoingLineMemo? =
        memo?.takeIf { fresh(it, nowMillis) }

    /** True iff [memo] is within [WINDOW_MILLIS] of [nowMillis]. */
    fun fresh(memo: OutgoingLineMemo, nowMillis: Long): Boolean {
        // Both ends count: an age of exactly WINDOW_MILLIS (180_000) is still fresh.
        val age = nowMillis - memo.atMillis
        // A future-dated memo (age < 0) is rejected.
        return age in 0..WINDOW_MILLIS
    }

    /**
     * The label to use for the live call, preferring the authoritative label and falling back
     * to the remembered line.
     *
     * @param memo a remembered line, or null if none
     * @param authoritativeAccountId the live connection's account id, or null
     * @param authoritativeLabel the line label already resolved for that account (null if unknown)
     * @param nowMillis wall-clock now (for the recency check)
     */
    fun activeLabel(
        memo: OutgoingLineMemo?,
        authoritativeAccountId: String?,
        authoritativeLabel: String?,
        nowMillis: Long,
    ): String? {
        val fresh = memo?.takeIf { fresh(it, nowMillis) }
        // A blank id counts as unknown and cannot contradict the memo.
        val liveId = authoritativeAccountId?.trim()?.takeIf { it.isNotBlank() }
        // When an authoritative account id contradicts the memo's account, never use the memo;
        // else show the authoritative label, else fall back to the remembered label.
        return when {
            // Example: the memo says account "A" but the live connection reports "B", so the
            // memo's label is ignored even when the authoritative label is null.
            liveId != null && fresh != null && fresh.accountId != null && fresh.accountId != liveId ->
                authoritativeLabel
            authoritativeLabel != null -> authoritativeLabel
            else -> fresh?.label
        }
    }

    /**
     * The label to show on a call-log row, given what the stored account id resolves to
     * ([knownLines]) and the outgoing-line memory as a fallback.
     *
     * - stored id resolves in [knownLines] → that SIM's label (incoming or outgoing).
     * - else, OUTGOING only: the remembered line, when the call falls within the memo's time
     *   window AND, when both the call's and the memo's account ids are known, they agree.
     * - else null.
     */
    fun historyLabel(
        phoneAccountId: String?,
        knownLines: Map<String, String>,
        direction: RecentDirection,
        callTimestampMillis: Long,
        memo: OutgoingLineMemo?,
    ): String? {
        // A resolvable stored id always wins.
        val acct = phoneAccountId?.trim()?.takeIf { it.isNotBlank() }
        // The map cannot hold a null key, so a missing or blank id always falls through to the
        // memo path.
        knownLines[acct]?.let { return it }
        if (direction != RecentDirection.OUTGOING) return null
        val m = memo ?: return null
        // The call must be at most 5 s before the memo (clock skew) and within the window after it.
        val delta = callTimestampMillis - m.atMillis
        // Example with the memo at 10_000: a call at 6_000 (delta -4_000) is accepted, one at
        // 4_000 (delta -6_000) is rejected, and one at 190_000 (delta 180_000) is still accepted.
        if (delta !in -5_000L..WINDOW_MILLIS) return null
        // The call's account must agree with the memo's account when both are known.
        if (acct != null && m.accountId != null && acct != m.accountId) return null
        return m.label
    }
}
