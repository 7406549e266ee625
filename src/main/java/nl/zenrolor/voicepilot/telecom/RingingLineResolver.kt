package nl.zenrolor.voicepilot.telecom

/**
 * Resolves fresh ringing signals onto the line the call rang on.
 *
 * A signal is trusted only when it is the SOLE fresh ringing entry: with none
 * or several, the line is ambiguous and the result is unknown, carrying the
 * number of candidates.
 */
object RingingLineResolver {

    fun resolve(freshSignals: List<RingingLineSignal>): LineResolution {
        // Zero signals also give UNKNOWN, with candidateCount 0.
        if (freshSignals.size != 1) {
            return LineResolution(
                line = ObservedLine.UNKNOWN,
                source = LineResolutionSource.None,
                candidateCount = freshSignals.size,
            )
        }
        // The line is marked known, but embedded is left null because signals carry no such field.
        val signal = freshSignals.single()
        return LineResolution(
            line = ObservedLine(
                subscriptionId = signal.subscriptionId,
                slotIndex = signal.slotIndex,
                carrierName = signal.carrierName,
                known = true,
            ),
            source = LineResolutionSource.TelephonyCallState,
            candidateCount = 1,
        )
    }
}
