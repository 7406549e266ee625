package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState
import nl.zenrolor.voicepilot.net.ChannelChoiceDto

/** Channel pick → populate [DialPrefill] and switch to the Keypad tab. */
internal class SelectChannelChoice(
    private val tab: MutableState<DialerTab>,
) : (ChannelChoiceDto) -> Unit {
    override operator fun invoke(choice: ChannelChoiceDto) {
        // The prefill must be set before switching tabs so the keypad sees the chosen value and
        // tag when it appears.
        DialPrefill.value.value = choice.value to choice.idTag.orEmpty()
        tab.value = DialerTab.Keypad
    }
}
