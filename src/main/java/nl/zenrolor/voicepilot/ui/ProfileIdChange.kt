/*
 * Builds a callback that writes each received string into the shared profile id.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

fun profileIdChange(profileId: MutableState<String>): (String) -> Unit = {
    profileId.value = it
}
