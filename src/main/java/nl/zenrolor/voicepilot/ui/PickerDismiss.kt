/*
 * Builds a callback that closes the picker by clearing its shared open flag.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

fun pickerDismiss(pickerOpen: MutableState<Boolean>): () -> Unit = {
    pickerOpen.value = false
}
