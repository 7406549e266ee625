/*
 * CfbGate sets lineKey, the pilot's line, only together with ANNOUNCE.
 */
package nl.zenrolor.voicepilot.policy

data class CfbGateDecision(
  val result: CfbGateResult,
  val lineKey: String? = null,
) {
  val shouldAnnounce: Boolean
    get() = result == CfbGateResult.ANNOUNCE
}
