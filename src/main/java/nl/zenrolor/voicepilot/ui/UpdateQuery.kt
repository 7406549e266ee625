/*
 * Replaces the shared query text with each new string it receives, unfiltered.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

internal class UpdateQuery(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        query.value = text
    }
}
