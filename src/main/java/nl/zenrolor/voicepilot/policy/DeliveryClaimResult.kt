package nl.zenrolor.voicepilot.policy

/**
 * delivery stays null unless it is set explicitly.
 */
data class DeliveryClaimResult(
  val claim: DeliveryClaim,
  val delivery: ExpectedDelivery? = null,
  /** True when the caller could not be verified. */
  val unverifiedCaller: Boolean = false,
)
