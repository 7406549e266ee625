package nl.zenrolor.voicepilot.policy

/**
 * One-shot replay-prevention ledger: persists claimed override IDs through a
 * [ClaimStore] so a given one-shot override is acted on at most once.
 *
 * [claim] returns `true` only when **this call persisted the claim** — i.e. the id
 * was not already claimed AND its durable write succeeded. It is fail-closed: if
 * the write fails the id is NOT recorded and `claim` returns `false`.
 *
 * **Retention window (one day).** Claim records are pruned lazily on touch once
 * older than [RETENTION_MS]. Because of this, [claim] enforces "at most once" only
 * within [RETENTION_MS]: a pruned claim's id becomes claimable again.
 */
class OneShotClaimRegistry(
    private val store: ClaimStore,
) {
    private val lock = Any()

    // In-memory cache of id -> claimedAtMillis, seeded once from the store so a
    // recreated registry still knows about consumed ids.
    @Volatile
    private var claims: Map<String, Long> = store.load()

    /**
     * Records [overrideId] atomically if not already claimed.
     *
     * @return `true` ONLY when this call persisted the claim (first claim AND the
     *   durable write succeeded). `false` when the id was already claimed (within
     *   [RETENTION_MS]) OR the durable write failed and nothing was recorded.
     */
    fun claim(overrideId: String, nowMillis: Long = System.currentTimeMillis()): Boolean {
        // Prune, check, save and publish run under one lock so two concurrent claims of the same
        // id cannot both return true.
        synchronized(lock) {
            val pruned = prune(claims, nowMillis)
            if (overrideId in pruned) {
                // Already claimed within retention window — replay refused. Persist
                // the prune if it actually removed anything.
                if (pruned !== claims) commit(pruned)
                return false
            }
            val next = pruned + (overrideId to nowMillis)
            // Fail-closed: only claim if the durable store actually took the write.
            if (!store.save(next)) return false
            claims = next
            return true
        }
    }

    /** True if [overrideId] is still within the retention window and claimed. */
    fun isClaimed(overrideId: String, nowMillis: Long = System.currentTimeMillis()): Boolean =
        overrideId in prune(claims, nowMillis)

    /** Clears the ledger and its backing store. */
    fun clear() = synchronized(lock) {
        // Memory is cleared before the store, so if store.clear throws the cache is already empty
        // while the store may still hold ids until reload.
        claims = emptyMap()
        store.clear()
    }

    /**
     * The save result is ignored here because this only persists a prune; a failed prune write
     * just leaves stale entries to prune later.
     */
    private fun commit(next: Map<String, Long>) {
        claims = next
        store.save(next)
    }

    /** Drops claims older than [RETENTION_MS]. Returns [source] itself if nothing changed. */
    private fun prune(source: Map<String, Long>, nowMillis: Long): Map<String, Long> {
        // Strict less-than: a claim exactly RETENTION_MS old (86,400,000 ms) is pruned and its id
        // becomes claimable again.
        val kept = source.filterValues { nowMillis - it < RETENTION_MS }
        // Returning the same instance lets claim detect "nothing pruned" with an identity check
        // and skip a store write.
        return if (kept.size == source.size) source else kept
    }

    companion object {
        /** One-day retention window for claim records. */
        const val RETENTION_MS = 24L * 60L * 60L * 1000L
    }
}
