package nl.zenrolor.voicepilot.policy

/**
 * The local [PolicyProvider]: decides straight against the cached bundle (or no
 * bundle when absent) via [PolicyEngine].
 *
 * @param initial a bundle to pre-load. Defaults to none.
 * @param supportedSchemaVersion the schema this build understands.
 */
class LocalPolicyProvider(
    initial: VoicePolicyBundle? = null,
    private val supportedSchemaVersion: Int = 1,
) : PolicyProvider {

    /**
     * Volatile so a bundle swapped in by replace or clear on one thread is seen by decide and
     * status on another without locking.
     */
    @Volatile
    private var envelope: PolicyCacheEnvelope? =
        initial?.let { PolicyCacheEnvelope(bundle = it, fetchedAtMillis = System.currentTimeMillis(), lastSyncMillis = System.currentTimeMillis()) }

    /**
     * Reads the envelope once per call; callers wanting a consistent view should hold the returned
     * bundle rather than read this twice.
     */
    override val bundle: VoicePolicyBundle? get() = envelope?.bundle

    override fun decide(signal: CallSignal): PolicyOutcome = PolicyEngine.decide(bundle, signal)

    override fun replace(bundle: VoicePolicyBundle?) {
        // A null bundle drops the envelope entirely, same as clear, so status sees no cache rather
        // than an empty one.
        envelope = bundle?.let {
            PolicyCacheEnvelope(bundle = it, fetchedAtMillis = System.currentTimeMillis(), lastSyncMillis = System.currentTimeMillis())
        }
    }

    override fun clear() {
        envelope = null
    }

    override fun status(nowMillis: Long): PolicyCacheStatus =
        PolicyCacheStatus.of(envelope, supportedSchemaVersion, nowMillis)

    override fun isFresh(nowMillis: Long): Boolean = status(nowMillis).usable
}
