/*
 * Represents one voice session as a self-managed Telecom connection. It maps Telecom callbacks for
 * answer, reject, disconnect, abort, hold and DTMF onto transport calls and a guarded session
 * state that starts at RINGING. Every ending path goes through finish. finish sets FAILED or
 * ENDED, notifies ZenrolorCallPresentation, disconnects and destroys the connection, reports the
 * outcome to VoiceSessionReleaser and then hands the session id to onFinished.
 */
package nl.zenrolor.voicepilot.voip

import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause

/**
 * The Zenrolor self-managed [Connection] for one voice session.
 *
 * Session state changes are checked against [VoiceSessionTransitions]
 * first. Every terminal path tells the transport to tear down the media
 * session and reports it for release.
 */
class ZenrolorConnection(
    val voiceSessionId: String,
    private val transport: VoiceTransport,
    private val accessToken: String,
    private val onFinished: (String) -> Unit,
) : Connection() {
    /**
     * Volatile, so a state written in a Telecom callback is visible to threads that read it later,
     * such as callers of sendDigit.
     */
    @Volatile
    var state: VoiceSessionState = VoiceSessionState.RINGING
        private set

    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        connectionCapabilities = CAPABILITY_HOLD or
            CAPABILITY_SUPPORT_HOLD or
            CAPABILITY_MUTE
        audioModeIsVoip = true
    }

    /**
     * A disallowed move is dropped silently, so callers read state afterwards rather than assuming
     * next took effect.
     */
    private fun transition(next: VoiceSessionState) {
        if (!VoiceSessionTransitions.canTransition(state, next)) return
        state = next
    }

    override fun onAnswer() {
        // The answer is acted on only while ringing, and Telecom hears setActive only after the
        // transport accepts.
        if (state != VoiceSessionState.RINGING) return
        when (transport.accept(voiceSessionId, accessToken)) {
            is VoiceTransport.TransportResult.Ok -> {
                transition(VoiceSessionState.ACTIVE)
                setActive()
                ZenrolorCallPresentation.onStateChanged(voiceSessionId, state)
            }
            is VoiceTransport.TransportResult.Failure ->
                finish(DisconnectCause.ERROR, "failed")
        }
    }

    override fun onReject() {
        transport.reject(voiceSessionId)
        finish(DisconnectCause.REJECTED, "rejected")
    }

    override fun onDisconnect() {
        transport.disconnect(voiceSessionId)
        finish(DisconnectCause.LOCAL, "disconnected")
    }

    override fun onAbort() {
        transport.disconnect(voiceSessionId)
        finish(DisconnectCause.CANCELED, "disconnected")
    }

    override fun onHold() {
        // This is checked before calling transition so that a refused move also skips setOnHold.
        if (!VoiceSessionTransitions.canTransition(state, VoiceSessionState.HOLD)) return
        transition(VoiceSessionState.HOLD)
        setOnHold()
    }

    override fun onUnhold() {
        // Same guard as onHold: without it, setActive would run even when the move back to ACTIVE
        // is refused.
        if (!VoiceSessionTransitions.canTransition(
                state,
                VoiceSessionState.ACTIVE,
            )
        ) {
            return
        }
        transition(VoiceSessionState.ACTIVE)
        setActive()
    }

    override fun onPlayDtmfTone(c: Char) {
        // DTMF is sent through the transport session rather than played by Telecom.
        transport.sendDigits(voiceSessionId, c.toString())
    }

    /**
     * Audio route changes reported by Telecom are ignored here; the route is requested through
     * setSpeaker.
     */
    override fun onCallAudioStateChanged(state: android.telecom.CallAudioState) = Unit

    fun setMuted(muted: Boolean): Boolean =
        transport.setMuted(voiceSessionId, muted) is VoiceTransport.TransportResult.Ok

    fun setSpeaker(on: Boolean) {
        setAudioRoute(
            if (on) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_EARPIECE,
        )
    }

    /** Send one DTMF digit over the active session. */
    fun sendDigit(digit: Char): Boolean {
        // For example, a digit sent during HOLD returns false without contacting the transport.
        if (state != VoiceSessionState.ACTIVE) return false
        return transport.sendDigits(voiceSessionId, digit.toString()) is
            VoiceTransport.TransportResult.Ok
    }

    /** The remote side ended or the transport failed; tear our side down
     * too. */
    fun finishRemotely(failed: Boolean = false) {
        finish(
            if (failed) DisconnectCause.ERROR else DisconnectCause.REMOTE,
            if (failed) "failed" else "disconnected",
        )
    }

    private fun finish(
        cause: Int,
        outcome: String,
    ) {
        // Once the state is terminal, later calls return at once, so a second ending path does
        // nothing.
        if (state.isTerminal) return
        transition(
            if (cause == DisconnectCause.ERROR) {
                VoiceSessionState.FAILED
            } else {
                VoiceSessionState.ENDED
            },
        )
        ZenrolorCallPresentation.onStateChanged(voiceSessionId, state)
        setDisconnected(DisconnectCause(cause))
        destroy()
        VoiceSessionReleaser.report(voiceSessionId, outcome)
        onFinished(voiceSessionId)
    }
}
