package nl.zenrolor.voicepilot.policy

import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.NativeApiClient
import nl.zenrolor.voicepilot.net.PilotCredentials

/**
 * Orchestrates policy sync.
 * Throttles fully-automatic sync; explicit triggers
 * ([SyncTrigger.MANUAL]/[SyncTrigger.PAIRING]) always go through to the API.
 */
class PolicySyncCoordinator(
    private val api: NativeApiClient,
    private val provider: PersistentPolicyProvider,
    private val credentialsProvider: () -> PilotCredentials?,
    private val supportedSchemaVersion: Int,
    private val minAutoIntervalMillis: Long = DEFAULT_MIN_AUTO_INTERVAL,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    @Volatile private var lastAttemptMillis: Long = 0
    // Updated by each PolicySyncResponse.
    @Volatile var activeRunId: String? = null
        private set

    /** Sync the cache. Returns the outcome of the attempt (cache is updated in place). */
    fun sync(trigger: SyncTrigger): SyncResult {
        val creds = credentialsProvider() ?: return SyncResult.NotConfigured
        val now = clock()
        val explicit = trigger == SyncTrigger.MANUAL || trigger == SyncTrigger.PAIRING
        // Only automatic triggers are throttled; the timestamp starts at zero, so the first
        // automatic sync always runs.
        if (!explicit && now - lastAttemptMillis < minAutoIntervalMillis) {
            return SyncResult.Throttled
        }
        // Recorded before the network call, so a failed attempt still counts toward the throttle
        // window.
        lastAttemptMillis = now

        val knownVersion = provider.status(now).policyVersion
        // Sends the version already held so the server can answer unchanged instead of resending
        // the bundle.
        return when (val r = api.syncPolicy(creds, knownVersion, explicit)) {
            is ApiResult.Failure -> SyncResult.Failed(r.code)
            is ApiResult.Ok -> {
                val resp = r.value
                // Stored before the schema check, so the run id is updated even when the bundle is
                // rejected.
                activeRunId = resp.activeRunId
                // Unsupported schema: drop the cache, don't evaluate the bundle.
                if (resp.schemaVersion > supportedSchemaVersion) {
                    provider.clear()
                    return SyncResult.Failed("schema_unsupported")
                }
                val bundle = resp.bundle
                if (resp.unchanged || bundle == null) {
                    // No new bundle, but the held one was confirmed; refreshing the sync time
                    // keeps it fresh.
                    provider.markSynced(now)
                    SyncResult.Unchanged(resp.policyVersion)
                } else {
                    provider.replace(bundle)
                    SyncResult.Updated(resp.policyVersion)
                }
            }
        }
    }

    /** Drops the cache, the run id and the throttle ("Voice-policycache gewist", new pairing). */
    fun reset() {
        provider.clear()
        activeRunId = null
        lastAttemptMillis = 0
    }

    /** Syncs only when the cache is no longer fresh. */
    fun syncIfStale(): SyncResult {
        // Reports Throttled when fresh, so callers cannot tell this apart from a rate-limited
        // attempt.
        if (provider.isFresh(clock())) return SyncResult.Throttled // still fresh — nothing to do
        return sync(SyncTrigger.EXPIRED)
    }

    companion object {
        /**
         * Sixty seconds between automatic attempts.
         */
        const val DEFAULT_MIN_AUTO_INTERVAL = 60_000L
    }
}
