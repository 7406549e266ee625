package nl.zenrolor.voicepilot.policy

/**
 * [PolicyProvider] backed by an [EncryptedPolicyStore] for persistence.
 *
 * Holds the latest [PolicyCacheEnvelope] in memory for fast synchronous reads, and persists
 * every change via the store. [replace] writes synchronously, so callers should do it off the
 * main thread.
 *
 * This class does not perform fetches or verification itself; it is the storage adapter that
 * callers write into via [replace].
 */
class PersistentPolicyProvider(
    private val store: EncryptedPolicyStore,
    /** Schema version passed to [PolicyCacheStatus.of] when computing the cache status. */
    private val supportedSchemaVersion: Int,
) : PolicyProvider {

    /**
     * Volatile so that a write from a background replace is visible to bundle on other threads;
     * the writers are synchronized, so markSynced never writes back an envelope a replace has
     * just superseded.
     */
    @Volatile
    private var envelope: PolicyCacheEnvelope? = store.load()

    override val bundle: VoicePolicyBundle? get() = envelope?.bundle

    override fun decide(signal: CallSignal): PolicyOutcome = PolicyEngine.decide(bundle, signal)

    @Synchronized
    override fun replace(bundle: VoicePolicyBundle?) {
        if (bundle == null) {
            clear()
            return
        }
        val now = System.currentTimeMillis()
        // A new bundle counts as fetched and synced at the same instant.
        val next = PolicyCacheEnvelope(bundle = bundle, fetchedAtMillis = now, lastSyncMillis = now)
        // Memory is updated before save, so readers see the new bundle while the write is still
        // running.
        envelope = next
        store.save(next)
    }

    @Synchronized
    fun markSynced(nowMillis: Long = System.currentTimeMillis()) {
        // With no cached bundle there is nothing to mark, and nothing is saved.
        val current = envelope ?: return
        val next = current.copy(lastSyncMillis = nowMillis)
        envelope = next
        store.save(next)
    }

    @Synchronized
    override fun clear() {
        envelope = null
        store.clear()
    }

    override fun status(nowMillis: Long): PolicyCacheStatus =
        PolicyCacheStatus.of(envelope, supportedSchemaVersion, nowMillis)

    /**
     * Fresh means whatever status reports as usable.
     */
    override fun isFresh(nowMillis: Long): Boolean = status(nowMillis).usable
}
