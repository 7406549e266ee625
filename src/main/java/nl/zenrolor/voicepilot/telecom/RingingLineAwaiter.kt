package nl.zenrolor.voicepilot.telecom

/**
 * Bounded wait for a ringing call's line to become known: [resolve] is polled
 * every [stepMillis] until it reports a known line or [budgetMillis] has
 * elapsed, and the last resolution is returned either way.
 *
 * Clock, sleep and the resolution source are injected so the loop stays pure.
 */
object RingingLineAwaiter {

    const val DEFAULT_BUDGET_MILLIS = 350L
    const val DEFAULT_STEP_MILLIS = 25L

    fun await(
        clock: () -> Long,
        sleep: (Long) -> Unit,
        resolve: (nowElapsedMillis: Long) -> LineResolution,
        budgetMillis: Long = DEFAULT_BUDGET_MILLIS,
        stepMillis: Long = DEFAULT_STEP_MILLIS,
    ): LineResolution {
        // The deadline is fixed once, so slow resolve calls use up the budget rather than extend
        // it.
        val deadline = clock() + budgetMillis
        // Resolve runs at least once, even with a zero budget.
        var resolution = resolve(clock())
        while (!resolution.line.known && clock() < deadline) {
            val remaining = deadline - clock()
            // The clock can pass the deadline between the loop check and this read.
            if (remaining <= 0L) break
            // The last sleep is clipped to what remains. With 10 ms left it sleeps 10, not 25.
            sleep(minOf(stepMillis, remaining))
            resolution = resolve(clock())
        }
        return resolution
    }
}
