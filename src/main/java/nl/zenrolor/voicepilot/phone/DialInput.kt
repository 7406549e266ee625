package nl.zenrolor.voicepilot.phone

import nl.zenrolor.voicepilot.telecom.CallerPresenter

/**
 * Pure rules for the dial-pad keypad. Digits append, backspace removes, with a
 * minimum digit count before the number counts as dialable.
 */
object DialInput {

    /** Keys the pad emits; anything else is ignored on input. */
    private const val ALLOWED = "0123456789*#+"

    /** Maximum length of the dial field. */
    const val MAX_LENGTH = 20

    /** Append [c] to [current], unless it is not a dial-pad key, is a non-leading `+`, or exceeds [MAX_LENGTH]. */
    fun append(current: String, c: Char): String {
        if (c !in ALLOWED) return current
        // A + is accepted only as the first key, which keeps it a leading international prefix.
        if (c == '+' && current.isNotEmpty()) return current
        // At MAX_LENGTH further keys are dropped silently instead of truncating what was typed.
        if (current.length >= MAX_LENGTH) return current
        return current + c
    }

    /** Remove the last character. */
    fun backspace(current: String): String = current.dropLast(1)

    /** Dialable once there are at least three digits. */
    fun canDial(current: String): Boolean = current.count { it.isDigit() } >= 3

    /**
     * Display text: service codes (`*98`, `#100`) stay raw; anything else is
     * formatted by [CallerPresenter.formatNumber], falling back to the input as typed.
     */
    fun display(current: String): String {
        if (current.isEmpty()) return ""
        // Service codes like *98 or #100 are shown as typed, because a number formatter would
        // mangle them.
        if (current.any { it == '*' || it == '#' }) return current
        // When the formatter gives null the raw input is shown, so the display is never blank for
        // non-empty input.
        return CallerPresenter.formatNumber(current) ?: current
    }
}
