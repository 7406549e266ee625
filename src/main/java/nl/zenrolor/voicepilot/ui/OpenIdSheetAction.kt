/*
 * A no-argument action that passes true, with the held state, to setIdSheet.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

internal class OpenIdSheetAction(private val idSheet: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setIdSheet(idSheet, true)
    }
}
