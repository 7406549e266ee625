/*
 * Implements (VoiceRecentDto) -> Unit by writing the picked recent into a Compose MutableState, so
 * composables reading that state recompose with it.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState
import nl.zenrolor.voicepilot.net.VoiceRecentDto

/** Stores the chosen recent in [recentDetail]. */
internal class SelectRecentDetail(
    private val recentDetail: MutableState<VoiceRecentDto?>,
) : (VoiceRecentDto) -> Unit {
    override operator fun invoke(recent: VoiceRecentDto) {
        recentDetail.value = recent
    }
}
