package nl.zenrolor.voicepilot.telecom

import android.content.Intent
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.PhoneAccount
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.events.BridgeStage
import nl.zenrolor.voicepilot.events.VoiceLabEventType
import nl.zenrolor.voicepilot.phone.LineDisplayFormatter
import nl.zenrolor.voicepilot.phone.OutgoingLineMemory
import nl.zenrolor.voicepilot.ui.IncomingCallActivity

/**
 * In-call service bound by Telecom while this app is the default dialer.
 * Tracks calls in [CallRegistry], presents the caller and opens
 * [IncomingCallActivity]; it never answers a call by itself.
 */
class ZenrolorInCallService : InCallService() {

    /**
     * One callback instance serves every call; only the tracked call's state reaches the registry,
     * so a held or waiting call's change does not overwrite it.
     */
    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            val mapped = CallRegistry.stateLabel(state)
            if (CallRegistry.tracks(call)) CallRegistry.onPlatformState(mapped)
            ZenrolorApp.events.emit(
                VoiceLabEventType.CallStateChanged, BridgeStage.CallState,
                mapOf("state" to mapped),
            )
        }
    }

    override fun onCallAdded(call: Call) {
        // Gives the registry this service before any call is recorded, so later call actions can
        // go through it.
        CallRegistry.attach(this)
        call.registerCallback(callback)

        // Line resolution reads subscriptions and Telecom accounts; without READ_PHONE_STATE it
        // falls back to an unknown line.
        val line = LineObserver.resolveForAccount(applicationContext, call.details?.accountHandle)
        val now = System.currentTimeMillis()
        val outgoingLine = OutgoingLineMemory.current(now)
        // The clock is read again here, so the label check may use a slightly later time than the
        // lookup of the outgoing line.
        val lineLabel = OutgoingLineMemory.activeLabel(
            memo = outgoingLine,
            authoritativeAccountId = call.details?.accountHandle?.id,
            authoritativeLabel = if (line.known) LineDisplayFormatter.label(line.carrierName, line.slotIndex) else null,
            nowMillis = System.currentTimeMillis(),
        )
        // Decision and reason are carried over from the current registry state, so a new call does
        // not clear them.
        CallRegistry.onCall(
            call,
            CallUiState(
                active = true,
                stateLabel = CallRegistry.stateLabel(call.state),
                line = line,
                lineLabel = lineLabel,
                decision = CallRegistry.state.value.decision,
                decisionReason = CallRegistry.state.value.decisionReason,
            ),
        )
        publishPresentation(call)
        ZenrolorApp.events.emit(
            VoiceLabEventType.CallStateChanged, BridgeStage.CallState,
            mapOf("state" to CallRegistry.stateLabel(call.state), "line_known" to line.known),
        )
        // Present the call screen on top of whatever is foregrounded.
        startActivity(Intent(this, IncomingCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Presents the caller from the call's own details: the number only when
     * its presentation is allowed and it is a tel: handle. A local contact
     * name, if found, is added afterwards on a background thread.
     */
    private fun publishPresentation(call: Call) {
        val handle = call.details?.handle
        // A number is shown only for allowed presentation on a tel: handle; restricted, unknown or
        // SIP handles present as no number.
        val number = if (call.details?.handlePresentation ==
            android.telecom.TelecomManager.PRESENTATION_ALLOWED &&
            handle?.scheme == PhoneAccount.SCHEME_TEL
        ) {
            handle.schemeSpecificPart
        } else {
            null
        }
        CallRegistry.setPresentation(
            CallerPresenter.present(number, null, presentable = number != null),
        )
        // Asynchronous enrichment from the local contacts; any failure
        // leaves the number-only presentation in place.
        val known = number ?: return
        // Daemon thread so a slow contact lookup never keeps the process alive; a null name, any
        // exception, or a call that is no longer the tracked one changes nothing.
        Thread {
            runCatching { LocalContactLookup.displayName(applicationContext, known) }
                .getOrNull()
                ?.takeIf { CallRegistry.tracks(call) }
                ?.let { CallRegistry.setPresentation(CallerPresenter.present(known, it)) }
        }.apply { isDaemon = true }.start()
    }

    override fun onCallRemoved(call: Call) {
        // Unregistering stops the shared callback from reporting states of a call already gone.
        call.unregisterCallback(callback)
        // Only the tracked call's end touches the registry; another call leaving changes nothing.
        if (!CallRegistry.tracks(call)) return
        // A call that is still live (held or active) takes over the registry instead of it ending.
        val remaining = calls.lastOrNull { it !== call }
        if (remaining != null) {
            CallRegistry.onCall(
                remaining,
                CallRegistry.state.value.copy(
                    active = true,
                    stateLabel = CallRegistry.stateLabel(remaining.state),
                    ending = false,
                    finished = false,
                ),
            )
            publishPresentation(remaining)
            return
        }
        CallRegistry.onPlatformState("disconnected")
        // Clears the tracked call but keeps the rest of the current state as it is.
        CallRegistry.onCall(null, CallRegistry.state.value)
    }

    override fun onCallAudioStateChanged(audioState: CallAudioState) {
        CallRegistry.update {
            // Speaker is true only for the speaker route; earpiece, wired headset and Bluetooth
            // all count as not speaker.
            it.copy(
                muted = audioState.isMuted,
                speaker = audioState.route == CallAudioState.ROUTE_SPEAKER,
            )
        }
    }

    override fun onDestroy() {
        // Detaches before the superclass teardown so the registry no longer holds a destroyed
        // service.
        CallRegistry.detach()
        super.onDestroy()
    }
}
