// Stands in for the Twilio Voice Android SDK's Call (com.twilio.voice): no media, only the call's
// state, reported through its listener on the creating thread's looper as the SDK does.
package com.twilio.voice

import android.os.Handler
import android.os.Looper

class Call internal constructor(private val listener: Listener) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED }
    enum class CallQualityWarning { HIGH_RTT, HIGH_JITTER, HIGH_PACKET_LOSS, LOW_MOS, CONSTANT_AUDIO_INPUT_LEVEL }

    interface Listener {
        fun onRinging(call: Call)
        fun onConnected(call: Call)
        fun onReconnecting(call: Call, callException: CallException)
        fun onReconnected(call: Call)
        fun onDisconnected(call: Call, callException: CallException?)
        fun onConnectFailure(call: Call, callException: CallException)
        fun onCallQualityWarningsChanged(
            call: Call,
            previousWarnings: MutableSet<CallQualityWarning>,
            currentWarnings: MutableSet<CallQualityWarning>,
        )
    }

    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    /**
     * The state and mute flag are private here, while the SDK's Call exposes them through
     * getState() and isMuted().
     */
    @Volatile private var state: State = State.CONNECTING
    @Volatile private var isMuted: Boolean = false

    internal fun connect() = handler.post {
        if (state != State.CONNECTING) return@post
        state = State.CONNECTED
        listener.onConnected(this)
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        state = State.DISCONNECTED
        handler.post { listener.onDisconnected(this, null) }
    }

    fun mute(mute: Boolean) {
        if (state != State.DISCONNECTED) isMuted = mute
    }

    /** Digits go out only on a connected call; the SDK accepts 0-9, *, # and w (pause). */
    fun sendDigits(digits: String) {
        require(digits.all { it.isDigit() || it in "*#wW" }) { "invalid digits" }
        check(state == State.CONNECTED) { "call not connected" }
    }
}
