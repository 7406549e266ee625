// Stands in for the Twilio Voice Android SDK's CallInvite / CancelledCallInvite (com.twilio.voice).
package com.twilio.voice

import android.content.Context

/** A pending incoming call from a voice push; answered once, by accept or reject. */
class CallInvite internal constructor(val customParameters: Map<String, String>) {
    private var answered = false

    fun accept(context: Context, listener: Call.Listener): Call {
        answer()
        return Call(listener).also { it.connect() }
    }

    fun reject(context: Context) = answer()

    @Synchronized
    private fun answer() {
        check(!answered) { "invite already answered" }
        answered = true
    }
}

/** The caller hung up (or another device answered) before this invite was answered. */
class CancelledCallInvite internal constructor(val customParameters: Map<String, String>)
