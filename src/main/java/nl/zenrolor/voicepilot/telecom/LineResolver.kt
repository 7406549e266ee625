package nl.zenrolor.voicepilot.telecom

import java.util.Locale

/**
 * Pure resolution of a screening call handle onto a known SIM.
 *
 * Resolution chain:
 *
 *  1. [ScreeningLineEvidence.telephonySubscriptionId] -- the exact subscription
 *     id, when present and non-negative.
 *  2. [ScreeningLineEvidence.handleId] -- a numeric handle is matched against
 *     [SubscriptionEvidence.subscriptionId]; otherwise it is matched as an
 *     ICCID against [SubscriptionEvidence.iccId] (case-insensitive).
 *  3. [ScreeningLineEvidence.phoneAccountAddress] -- the call's target number,
 *     matched against subscription numbers (last 9 digits both sides, so E.164
 *     variants and bare national numbers compare equal).
 *
 * A tier that matches nothing (or is absent) defers to the next; an ambiguous
 * match STOPS the chain at UNKNOWN, so a later tier never overrides a tier that
 * could not disambiguate. When every tier defers, the result is
 * [LineResolution.UNKNOWN].
 */
object LineResolver {

    /**
     * Each tier returns as soon as it matches anything, so an ambiguous earlier tier yields
     * UNKNOWN rather than falling through.
     */
    fun resolve(
        evidence: ScreeningLineEvidence,
        subscriptions: List<SubscriptionEvidence>,
    ): LineResolution {
        // With no subscriptions nothing can match, so every tier is skipped.
        if (subscriptions.isEmpty()) return LineResolution.UNKNOWN

        // Negative ids are treated as absent, and an id matching no subscription defers to the
        // handle tier.
        evidence.telephonySubscriptionId
            ?.takeIf { it >= 0 }
            ?.let { subscriptionId ->
                val matches = subscriptions.filter { it.subscriptionId == subscriptionId }
                if (matches.isNotEmpty()) return verdict(matches, LineResolutionSource.TelephonySubscriptionId)
            }

        val handle = evidence.handleId?.trim()?.takeIf { it.isNotEmpty() }
        if (handle != null) {
            // A numeric handle is tried as a subscription id first; if no id matches, it is still
            // tried as an ICCID below.
            handle.toIntOrNull()?.let { handleId ->
                val matches = subscriptions.filter { it.subscriptionId == handleId }
                if (matches.isNotEmpty()) return verdict(matches, LineResolutionSource.HandleId)
            }
            val needle = handle.lowercase(Locale.ROOT)
            val iccMatches = subscriptions.filter {
                val iccId = it.iccId?.trim()?.lowercase(Locale.ROOT)
                // Subscriptions without an ICCID never match, and the needle is never blank
                // because of the check above.
                !iccId.isNullOrEmpty() && iccId == needle
            }
            if (iccMatches.isNotEmpty()) return verdict(iccMatches, LineResolutionSource.HandleIccid)
        }

        val address = normalizeNumber(evidence.phoneAccountAddress)
        if (address != null) {
            // A subscription number that normalizes to null can never equal the non-null address.
            val matches = subscriptions.filter { normalizeNumber(it.number) == address }
            if (matches.isNotEmpty()) return verdict(matches, LineResolutionSource.PhoneAccountAddress)
        }

        return LineResolution.UNKNOWN
    }

    /** One matching subscription is a verdict; zero or many is indeterminate. */
    private fun verdict(matches: List<SubscriptionEvidence>, source: LineResolutionSource): LineResolution =
        if (matches.size == 1) {
            LineResolution(matches.single().toLine(), source, candidateCount = 1)
        } else {
            // Ambiguity reports source None, but candidateCount keeps how many lines matched.
            LineResolution(ObservedLine.UNKNOWN, LineResolutionSource.None, candidateCount = matches.size)
        }

    /**
     * E.164-tolerant comparison key: digits only, last [COMPARISON_DIGITS]
     * digits, so an international `+31…` handle matches a bare national `0…`
     * number and vice versa. Null when there is no usable number (fewer than 8
     * digits).
     */
    internal fun normalizeNumber(raw: String?): String? {
        if (raw == null || raw.isBlank()) return null
        val digits = raw.filter(Char::isDigit)
        // An 8-digit number gives an 8-digit key, which can only equal another 8-digit key. "+31 6
        // 12345678" and "0612345678" both give "612345678".
        if (digits.length < 8) return null
        return digits.takeLast(COMPARISON_DIGITS)
    }

    /** Number of trailing digits compared. */
    private const val COMPARISON_DIGITS = 9
}
