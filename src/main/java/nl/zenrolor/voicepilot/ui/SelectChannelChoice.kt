package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState
import nl.zenrolor.voicepilot.net.ChannelChoiceDto

/** Channel pick → populate [DialPrefill] and switch to the Keypad tab. */
internal class SelectChannelChoice(
    private val tab: MutableState<DialerTab>,
) : (ChannelChoiceDto) -> Unit {
    override operator fun invoke(p1: ChannelChoiceDto) {
        // The prefill must be set before switching tabs so the keypad sees the chosen value and
        // tag when it appears.
        DialPrefill.value.value = p1.value to p1.idTag.orEmpty()
        tab.value = DialerTab.Keypad
    }
}
