/*
 * Holds the caller text to show; secondary defaults to null and both flags to false.
 */
package nl.zenrolor.voicepilot.telecom

data class LocalCallerDisplay(
    val primary: String,
    val secondary: String? = null,
    val anonymous: Boolean = false,
    val contactMatched: Boolean = false,
)
