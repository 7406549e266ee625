package nl.zenrolor.voicepilot.phone

/** Direction of a recent call. */
enum class RecentDirection {
  INCOMING,
  OUTGOING,
  MISSED,
  REJECTED,
  BLOCKED,
  /**
   * This value is shown as the generic label "Gesprek".
   */
  UNKNOWN,
}
