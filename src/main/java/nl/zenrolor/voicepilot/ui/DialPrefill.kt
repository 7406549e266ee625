/*
 * Shared mutable flow with an optional pair of strings, null when empty.
 */
package nl.zenrolor.voicepilot.ui

import kotlinx.coroutines.flow.MutableStateFlow

object DialPrefill {
    val value: MutableStateFlow<Pair<String, String>?> = MutableStateFlow(null)
}
