/*
 * Failures are listed in the order CfbGate checks them; ANNOUNCE means every check passed.
 */
package nl.zenrolor.voicepilot.policy

enum class CfbGateResult {
  ANNOUNCE,
  NO_POLICY,
  NO_PILOT_LINE,
  AMBIGUOUS_PILOT,
  LINE_UNKNOWN,
  PROVIDER_MISMATCH,
  NOT_ROUTE_DECISION,
}
