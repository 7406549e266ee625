package nl.zenrolor.voicepilot.telecom

/**
 * Small thread-safe store for [RingingLineSignal]s, keyed by subscription id.
 *
 * A signal only counts while it is at most [ttlMillis] old. Older signals, and signals observed
 * after the given time, are left out of [fresh] and [resolve].
 */
class RingingLineSignalStore(
    private val ttlMillis: Long = DEFAULT_TTL_MILLIS,
) {
    /**
     * Keyed by subscription id, so each line keeps at most its latest signal; recording again
     * replaces the older entry.
     */
    private val signals = linkedMapOf<Int, RingingLineSignal>()

    /** Record or overwrite the signal for [RingingLineSignal.subscriptionId]. */
    @Synchronized
    fun record(signal: RingingLineSignal) {
        signals[signal.subscriptionId] = signal
    }

    /** Drop any signal tied to [subscriptionId]. */
    @Synchronized
    fun clear(subscriptionId: Int) {
        signals.remove(subscriptionId)
    }

    /** Empty the store. */
    @Synchronized
    fun clear() {
        signals.clear()
    }

    /**
     * Return signals observed between [ttlMillis] before [nowElapsedMillis] and [nowElapsedMillis].
     * The store itself is left unchanged.
     */
    @Synchronized
    fun fresh(nowElapsedMillis: Long): List<RingingLineSignal> =
        signals.values.filter { nowElapsedMillis - it.observedAtElapsedMillis in 0..ttlMillis }

    /**
     * Convenience: merge the fresh signals into a [LineResolution] with
     * [RingingLineResolver.resolve].
     */
    @Synchronized
    fun resolve(nowElapsedMillis: Long): LineResolution = RingingLineResolver.resolve(fresh(nowElapsedMillis))

    companion object {
        /** Default TTL: 3 seconds. */
        const val DEFAULT_TTL_MILLIS = 3_000L
    }
}
