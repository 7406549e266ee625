package nl.zenrolor.voicepilot.policy

/** Outcome of a delivery claim check. */
enum class DeliveryClaim {
  CLAIMED,
  NONE,
  EXPIRED,
  LINE_MISMATCH,
  CALLER_MISMATCH,
  ;

  /**
   * The wire form is the lowercased constant name, so renaming a constant changes the serialized
   * value.
   */
  val wire: String get() = name.lowercase()
}
