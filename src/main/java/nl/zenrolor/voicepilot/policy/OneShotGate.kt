package nl.zenrolor.voicepilot.policy

/**
 * The pure, conservative one-shot decision wrapper.
 *
 * [evaluate] applies the bundle's [OneShotOverride] only when ALL hold:
 *   * a bundle is present (non-null)
 *   * the kill switch is OFF ([VoicePolicyBundle.disabled] false)
 *   * an override is present and NOT expired at `nowMillis`
 *   * the line is positively known (`observedLineKnown`)
 *   * the observed line key and provider match the override's
 *
 * A `ROUTE_TO_ZENROLOR` decision is demoted to `ALLOW` when the override's line is
 * not CFB-pilot enabled for the same provider.
 */
object OneShotGate {

    /** A non-applying verdict carrying only the [reason] (all one-shot metadata null). */
    private fun none(reason: OneShotReason) = OneShotVerdict(applies = false, reason = reason)

    /** Evaluates the bundle's one-shot override against the observed line and provider. */
    fun evaluate(
        bundle: VoicePolicyBundle?,
        observedLineKey: String?,
        observedLineKnown: Boolean,
        observedCarrier: String?,
        nowMillis: Long,
        expiryMillis: (String) -> Long,
    ): OneShotVerdict {
        // Checks run in order, so the reason reports the first failing condition, e.g. a disabled
        // bundle yields KILL_SWITCH even if it has no override.
        if (bundle == null) return none(OneShotReason.NO_POLICY)
        if (bundle.disabled) return none(OneShotReason.KILL_SWITCH)

        val override = bundle.oneShot ?: return none(OneShotReason.NO_OVERRIDE)
        // Expiry is inclusive: an override whose parsed expiry equals nowMillis is already
        // EXPIRED.
        if (expiryMillis(override.expiresAt) <= nowMillis) return none(OneShotReason.EXPIRED)

        if (!observedLineKnown) return none(OneShotReason.LINE_UNKNOWN)
        // A null observed key never matches, even though the line was reported known.
        if (observedLineKey == null || observedLineKey != override.lineKey) {
            return none(OneShotReason.LINE_MISMATCH)
        }
        val expectedProvider = CfbGate.normalizeProvider(override.providerLabel)
        val observedProvider = CfbGate.normalizeProvider(observedCarrier)
        // Both labels must normalize to non-null; two unrecognised providers that both normalize
        // to null are a mismatch, not a match.
        if (expectedProvider == null || observedProvider == null || expectedProvider != observedProvider) {
            return none(OneShotReason.PROVIDER_MISMATCH)
        }

        // ROUTE_TO_ZENROLOR is only honoured when the override's line is CFB-pilot
        // enabled for the same provider; otherwise it is demoted to ALLOW.
        val line = bundle.lines.firstOrNull { it.lineKey == override.lineKey }
        // The CFB provider is compared with the override's normalized provider, which by now
        // equals the observed one.
        val cfbReady = line != null && line.cfbPilot &&
            CfbGate.normalizeProvider(line.cfbProviderLabel) == expectedProvider
        val wantsRoute = override.decision == "ROUTE_TO_ZENROLOR"
        // Only a ROUTE_TO_ZENROLOR request can be demoted; other decisions pass through decisionOf
        // unchanged and report no route problem.
        val routeUnavailable = wantsRoute && !cfbReady
        return OneShotVerdict(
            true,
            OneShotReason.APPLIES,
            override.overrideId,
            override.lineKey,
            override.classification,
            if (routeUnavailable) VoiceDecision.ALLOW else decisionOf(override.decision),
            routeUnavailable,
        )
    }
}
