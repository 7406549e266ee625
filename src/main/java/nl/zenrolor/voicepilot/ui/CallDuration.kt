package nl.zenrolor.voicepilot.ui

/**
 * Formatteert de duur van een gesprek.
 *
 * Stopwatch-gedrag: `MM:SS` zolang het onder het uur blijft, anders
 * `H:MM:SS`.
 */
object CallDuration {

    /**
     * De gespreksduur zoals een stopwatch, of `null` als het gesprek nog
     * niet is opgenomen.
     *
     * @param connectedAtMillis moment van opnemen; `<= 0` betekent
     *   "nog niet opgenomen".
     * @param nowMillis het huidige moment op dezelfde klok.
     *   Een negatieve duur levert `null` op in plaats van een
     *   misleidende `00:00`.
     */
    fun format(connectedAtMillis: Long, nowMillis: Long): String? {
        if (connectedAtMillis <= 0L) return null
        // Integer division truncates, so 1999 ms counts as 1 second.
        val elapsedSeconds = (nowMillis - connectedAtMillis) / 1000
        // This catches a clock that runs behind the connect moment, where the elapsed time would
        // be negative (also by less than a second, which truncates to zero).
        if (nowMillis < connectedAtMillis) return null
        val hours = elapsedSeconds / 3600
        val minutes = (elapsedSeconds % 3600) / 60
        val seconds = elapsedSeconds % 60
        // For example, 3725 seconds gives "1:02:05" and 125 seconds gives "02:05"; hours are not
        // padded.
        return if (hours > 0) {
            "%d:%02d:%02d".format(hours, minutes, seconds)
        } else {
            "%02d:%02d".format(minutes, seconds)
        }
    }
}
