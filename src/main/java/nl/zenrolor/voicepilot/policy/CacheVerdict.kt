package nl.zenrolor.voicepilot.policy

/** Result of a local cache read. */
enum class CacheVerdict {
  /**
   * FRESH is the only usable outcome. The others mark the cache entry as not usable.
   */
  FRESH,
  EXPIRED,
  POLICY_CHANGED,
  SCHEMA_UNSUPPORTED,
}
