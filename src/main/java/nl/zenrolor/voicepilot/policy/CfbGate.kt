/*
 * Decides whether to announce a call, with each check in order able to return its own result: a
 * policy is present and enabled, there is exactly one known pilot line, the observed line is
 * known, the carrier matches the pilot's provider label, and the decision is ROUTE_TO_ZENROLOR.
 */
package nl.zenrolor.voicepilot.policy

/**
 * Provider labels are compared after lowercasing and stripping all
 * non-alphanumerics, so cosmetic formatting differences still match.
 */
object CfbGate {

  fun normalizeProvider(raw: String?): String? {
    if (raw == null) return null
    // Example: "Foo-Tel " and "foo tel" both become "footel", and input with no letters or digits
    // becomes null.
    val cleaned = raw.lowercase().filter { it.isLetterOrDigit() }
    return cleaned.ifEmpty { null }
  }

  fun evaluate(
    bundle: VoicePolicyBundle?,
    observedLineKnown: Boolean,
    observedCarrier: String?,
    decision: VoiceDecision,
  ): CfbGateDecision {
    if (bundle == null || bundle.disabled) return CfbGateDecision(CfbGateResult.NO_POLICY)
    val pilots = bundle.lines.filter { it.known && it.cfbPilot }
    if (pilots.isEmpty()) return CfbGateDecision(CfbGateResult.NO_PILOT_LINE)
    if (pilots.size > 1) return CfbGateDecision(CfbGateResult.AMBIGUOUS_PILOT)
    val pilot = pilots.first()
    if (!observedLineKnown) return CfbGateDecision(CfbGateResult.LINE_UNKNOWN)
    val expected = normalizeProvider(pilot.cfbProviderLabel)
    val actual = normalizeProvider(observedCarrier)
    // Two missing labels count as a mismatch, not as a match.
    if (expected == null || actual == null || expected != actual) {
      return CfbGateDecision(CfbGateResult.PROVIDER_MISMATCH)
    }
    if (decision != VoiceDecision.ROUTE_TO_ZENROLOR) {
      return CfbGateDecision(CfbGateResult.NOT_ROUTE_DECISION)
    }
    return CfbGateDecision(CfbGateResult.ANNOUNCE, pilot.lineKey)
  }
}
