package nl.zenrolor.voicepilot.policy

/**
 * Non-sensitive status of the local policy cache + rules health, derived
 * from the stored cache envelope and the clock at evaluation time.
 *
 * Contains no key, no bundle contents, and no server material — and no
 * caller identifiers. Safe to render in the UI and (if ever needed) logs.
 */
data class PolicyCacheStatus(
    val state: PolicyCacheState,
    val policyVersion: String?,
    val schemaVersion: Int?,
    val lastSyncMillis: Long?,
    val expiresAtMillis: Long?,
    val lineCount: Int,
    val entryCount: Int,
    val disabledReason: String?,
) {
    /** True only when state == FRESH. */
    val usable: Boolean get() = state == PolicyCacheState.FRESH

    companion object {
        val MISSING = PolicyCacheStatus(
            state = PolicyCacheState.MISSING,
            policyVersion = null,
            schemaVersion = null,
            lastSyncMillis = null,
            expiresAtMillis = null,
            lineCount = 0,
            entryCount = 0,
            disabledReason = null,
        )

        /**
         * Evaluate the envelope against [nowMillis]. [serverPolicyVersion] is
         * optional — pass the last policy version reported by the server, to
         * detect a changed policy; omit it to rely on time + schema.
         */
        fun of(
            envelope: PolicyCacheEnvelope?,
            supportedSchemaVersion: Int,
            nowMillis: Long,
            serverPolicyVersion: String? = null,
        ): PolicyCacheStatus {
            // With no envelope or no bundle there is nothing to report, so every field is null or
            // zero.
            if (envelope == null || envelope.bundle == null) return MISSING
            val b = envelope.bundle
            // A null or unparseable expiresAt gives null, which evaluateCache turns into EXPIRED,
            // shown as STALE.
            val expires = PolicyEngine.parseIsoMillis(b.expiresAt)
            // Built first so that every exit keeps the bundle's metadata and counts. Only state is
            // changed afterwards.
            val base = PolicyCacheStatus(
                state = PolicyCacheState.FRESH, // provisional
                policyVersion = b.policyVersion,
                schemaVersion = b.schemaVersion,
                lastSyncMillis = envelope.lastSyncMillis,
                expiresAtMillis = expires,
                lineCount = b.lines.size,
                entryCount = b.entries.size,
                disabledReason = b.disabledReason,
            )
            // The kill switch is checked before freshness, so a disabled bundle reports DISABLED
            // even when it is also expired or uses an unsupported schema.
            if (b.disabled) return base.copy(state = PolicyCacheState.DISABLED)
            val verdict = PolicyEngine.evaluateCache(
                cacheSchemaVersion = b.schemaVersion,
                cachePolicyVersion = b.policyVersion,
                cacheExpiresAtMillis = expires,
                serverPolicyVersion = serverPolicyVersion,
                supportedSchemaVersion = supportedSchemaVersion,
                nowMillis = nowMillis,
            )
            // An exhaustive when over CacheVerdict, so adding a verdict won't compile until it is
            // mapped here.
            val state = when (verdict) {
                CacheVerdict.FRESH -> PolicyCacheState.FRESH
                // Expiry and missing metadata both surface to the UI as STALE.
                CacheVerdict.EXPIRED -> PolicyCacheState.STALE
                CacheVerdict.POLICY_CHANGED -> PolicyCacheState.POLICY_CHANGED
                CacheVerdict.SCHEMA_UNSUPPORTED -> PolicyCacheState.SCHEMA_UNSUPPORTED
            }
            return base.copy(state = state)
        }
    }
}
