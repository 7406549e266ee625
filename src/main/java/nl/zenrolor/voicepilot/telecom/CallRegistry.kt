package nl.zenrolor.voicepilot.telecom

import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.VideoProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Bridge between the [InCallService] (owns the live [Call] objects) and the
 * in-call screen. Process-wide singleton.
 */
object CallRegistry {
    private val _state = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = _state

    // Caller-ID snapshot for the active call (name + formatted number for local
    // display). Null when no live call.
    private val _presentation = MutableStateFlow<LocalCallerDisplay?>(null)
    val presentation: StateFlow<LocalCallerDisplay?> = _presentation

    // The live call and the attached in-call service, used by the user actions below.
    @Volatile private var call: Call? = null
    @Volatile private var service: InCallService? = null

    fun attach(service: InCallService) { this.service = service }
    /**
     * Detaching resets everything so a later screen never sees the previous call's identity or
     * state.
     */
    fun detach() { service = null; call = null; _presentation.value = null; _state.value = CallUiState() }

    /** True when [call] is the live call the registry follows. */
    fun tracks(call: Call): Boolean = this.call === call

    fun onCall(call: Call?, state: CallUiState) {
        this.call = call
        // The caller supplies a complete state, which replaces any pending ending or muted flags.
        _state.value = state
        // Idle (no call) clears the identity; otherwise keep the decorated one.
        if (call == null) _presentation.value = null
    }

    /** Apply a decorated caller identity to the active call (local display only). */
    fun setPresentation(display: LocalCallerDisplay?) {
        _presentation.value = display
    }

    fun update(transform: (CallUiState) -> CallUiState) {
        // Read-then-write without synchronization; concurrent callers can lose an update.
        _state.value = transform(_state.value)
    }

    /** Real platform call-state change. */
    fun onPlatformState(label: String) {
        _state.value = CallLifecycle.onPlatformState(_state.value, label)
    }

    // User actions — call the Telecom API directly.
    fun answer() = call?.answer(VideoProfile.STATE_AUDIO_ONLY)
    fun reject() {
        // Marking ending first starts the close window even if the reject callback never arrives.
        _state.value = CallLifecycle.onUserEndRequest(_state.value)
        call?.reject(false, null)
    }
    fun hangup() {
        // Set the ending state before calling disconnect so the UI shows it right away.
        _state.value = CallLifecycle.onUserEndRequest(_state.value)
        call?.disconnect()
    }

    fun setMuted(muted: Boolean) {
        service?.setMuted(muted)
        // The flag is set whether or not a service is attached, so the UI can show muted with no
        // effect on audio.
        _state.value = _state.value.copy(muted = muted)
    }

    fun setSpeaker(on: Boolean) {
        // Turning speaker off always routes to the earpiece, not to any other active route.
        service?.setAudioRoute(if (on) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_EARPIECE)
        _state.value = _state.value.copy(speaker = on)
    }

    /** Play a DTMF tone on the live call. No-op unless [DtmfPolicy] allows sending
     *  this digit in the current state and a call is present. */
    fun playDtmf(digit: Char) {
        if (!DtmfPolicy.shouldSend(_state.value, digit)) return
        val c = call ?: return
        // Stopping immediately after playing sends a single short tone per key press.
        c.playDtmfTone(digit)
        c.stopDtmfTone()
    }

    /** Map Telecom call-state int to a state label ("active", etc.). */
    fun stateLabel(androidState: Int): String = when (androidState) {
        Call.STATE_RINGING -> "ringing"
        Call.STATE_DIALING -> "dialing"
        Call.STATE_ACTIVE -> "active"
        Call.STATE_HOLDING -> "holding"
        Call.STATE_CONNECTING -> "connecting"
        Call.STATE_DISCONNECTED -> "disconnected"
        Call.STATE_DISCONNECTING -> "disconnecting"
        else -> "unknown"
    }
}
