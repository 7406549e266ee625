/*
 * Immutable host plus canonical string, compared by value on both fields.
 */
package nl.zenrolor.voicepilot.ui

data class SharedUrlInfo(val host: String, val canonical: String)
