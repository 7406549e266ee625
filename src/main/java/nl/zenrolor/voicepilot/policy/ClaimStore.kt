package nl.zenrolor.voicepilot.policy

/**
 * Persistence boundary for delivery claims.
 */
interface ClaimStore {
  fun load(): Map<String, Long>

  /**
   * A false result reports that the claims were not persisted.
   */
  fun save(claims: Map<String, Long>): Boolean

  fun clear()
}
