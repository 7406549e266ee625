/*
 * Turns recent-call data into short Dutch display strings: direction labels, relative ages,
 * compact durations and line names, with "Lijn onbekend" when no line resolves.
 */
package nl.zenrolor.voicepilot.phone

object RecentCallFormatter {
  fun directionLabel(direction: RecentDirection): String = when (direction) {
    RecentDirection.INCOMING -> "Inkomend"
    RecentDirection.OUTGOING -> "Uitgaand"
    RecentDirection.MISSED -> "Gemist"
    RecentDirection.REJECTED -> "Geweigerd"
    RecentDirection.BLOCKED -> "Geblokkeerd"
    RecentDirection.UNKNOWN -> "Gesprek"
  }

  fun relativeTime(timestampMillis: Long, nowMillis: Long): String {
    val diff = nowMillis - timestampMillis
    // A timestamp later than now shows "Nu" instead of a negative age.
    if (diff < 0) return "Nu"
    // Integer division truncates, so a call 59 seconds old gives 0 minutes and shows "Nu", and 90
    // minutes shows "1 uur".
    val minutes = diff / 60_000
    return when {
      minutes < 1 -> "Nu"
      minutes < 60 -> "$minutes min"
      minutes < 24 * 60 -> "${minutes / 60} uur"
      // Each bucket divides by its own unit, so an age of 3 days 23 hours shows "3 dg".
      minutes < 7 * 24 * 60 -> "${minutes / (24 * 60)} dg"
      else -> "${minutes / (7 * 24 * 60)} wk"
    }
  }

  /**
   * Compact call length as "m:ss" or "Ns". Zero or negative yields null.
   */
  fun duration(seconds: Long): String? {
    if (seconds <= 0L) return null
    val minutes = seconds / 60
    val rest = seconds % 60
    // Example: 125 seconds gives "2:05", and 45 seconds gives "45s".
    return if (minutes > 0) "$minutes:${rest.toString().padStart(2, '0')}" else "${rest}s"
  }

  fun lineLabel(phoneAccountId: String?, knownLines: Map<String, String>): String {
    // The id is trimmed before lookup; a null or blank id and an id missing from knownLines get
    // the same fallback.
    val accountId = phoneAccountId?.trim()?.takeIf { it.isNotBlank() }
      ?: return "Lijn onbekend"
    return knownLines[accountId] ?: "Lijn onbekend"
  }

  /**
   * Line label for a history row, resolved through OutgoingLineMemory.
   */
  fun lineLabel(call: RecentCall, knownLines: Map<String, String>, memo: OutgoingLineMemo?): String =
    OutgoingLineMemory.historyLabel(
      call.phoneAccountId,
      knownLines,
      call.direction,
      call.timestampMillis,
      memo,
    ) ?: "Lijn onbekend"
}
