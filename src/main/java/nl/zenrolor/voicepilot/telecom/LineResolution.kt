package nl.zenrolor.voicepilot.telecom

/**
 * A line decision together with the [source] that decided it and
 * [candidateCount], the number of candidate subscriptions.
 */
data class LineResolution(
    val line: ObservedLine,
    val source: LineResolutionSource,
    val candidateCount: Int,
) {
    companion object {
        /**
         * Used when nothing resolved: unknown line, source None and zero candidates.
         */
        val UNKNOWN = LineResolution(ObservedLine.UNKNOWN, LineResolutionSource.None, 0)
    }
}
