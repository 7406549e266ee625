package nl.zenrolor.voicepilot.policy

/**
 * Cache freshness state of the local policy bundle.
 */
enum class PolicyCacheState {
    MISSING,
    FRESH,
    STALE,
    POLICY_CHANGED,
    SCHEMA_UNSUPPORTED,
    DISABLED,
}
