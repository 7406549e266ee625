package nl.zenrolor.voicepilot.telecom

import nl.zenrolor.voicepilot.policy.VoiceDecision

/**
 * Everything the in-call UI needs.
 */
data class CallUiState(
    val active: Boolean = false,
    val stateLabel: String = "idle",      // idle | dialing | ringing | active | holding | connecting | disconnected | disconnecting | unknown
    val line: ObservedLine = ObservedLine.UNKNOWN,
    val lineLabel: String? = null,
    val decision: VoiceDecision? = null,
    val decisionReason: String? = null,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val canHold: Boolean = false,
    val ending: Boolean = false,          // user pressed end, awaiting disconnect
    val finished: Boolean = false,        // call is over -> auto-close the screen
)
