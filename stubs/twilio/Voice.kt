// Stands in for the Twilio Voice Android SDK (com.twilio.voice), which needs a device's native media
// engine and Twilio's cloud. Only the members the app calls are here.
package com.twilio.voice

import android.content.Context
import java.net.URLDecoder

/** Entry point: push registration and push payload handling. */
object Voice {
    enum class RegistrationChannel { FCM }

    /** Error code for an access or push token that cannot be used. */
    const val ERROR_INVALID_TOKEN = 20101

    /** Registrations in this process: push token to the access token bound to it. */
    private val bindings = java.util.concurrent.ConcurrentHashMap<String, String>()

    fun register(
        accessToken: String,
        channel: RegistrationChannel,
        registrationToken: String,
        listener: RegistrationListener,
    ) {
        if (accessToken.isBlank() || registrationToken.isBlank()) {
            listener.onError(RegistrationException(ERROR_INVALID_TOKEN, "blank token"), accessToken, registrationToken)
            return
        }
        // Any two non-blank tokens register, and the listener is called before register returns.
        // The SDK checks the tokens with Twilio and reports the result later.
        bindings[registrationToken] = accessToken
        listener.onRegistered(accessToken, registrationToken)
    }

    fun unregister(
        accessToken: String,
        channel: RegistrationChannel,
        registrationToken: String,
        listener: UnregistrationListener,
    ) {
        if (accessToken.isBlank() || bindings.remove(registrationToken) == null) {
            listener.onError(RegistrationException(ERROR_INVALID_TOKEN, "not registered"), accessToken, registrationToken)
            return
        }
        listener.onUnregistered(accessToken, registrationToken)
    }

    /**
     * Reads a voice push: `twi_message_type` is `twilio.voice.call` (an invite) or `twilio.voice.cancel`;
     * `twi_call_sid` (required), and `twi_params` (form-encoded custom parameters).
     * Returns false for any other payload.
     */
    fun handleMessage(context: Context, data: Map<String, String>, listener: MessageListener): Boolean {
        if (data["twi_call_sid"].isNullOrBlank()) return false
        val params = parseParams(data["twi_params"])
        when (data["twi_message_type"]) {
            "twilio.voice.call" ->
                listener.onCallInvite(CallInvite(params))
            "twilio.voice.cancel" ->
                listener.onCancelledCallInvite(CancelledCallInvite(params), null)
            else -> return false
        }
        return true
    }

    private fun parseParams(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
}

interface RegistrationListener {
    fun onRegistered(accessToken: String, fcmToken: String)
    fun onError(registrationException: RegistrationException, accessToken: String, fcmToken: String)
}

interface UnregistrationListener {
    fun onUnregistered(accessToken: String?, fcmToken: String?)
    fun onError(registrationException: RegistrationException, accessToken: String, fcmToken: String)
}

interface MessageListener {
    fun onCallInvite(callInvite: CallInvite)
    fun onCancelledCallInvite(cancelledCallInvite: CancelledCallInvite, callException: CallException?)
}

open class VoiceException(val errorCode: Int, message: String) : Exception(message)

class RegistrationException(errorCode: Int, message: String) : VoiceException(errorCode, message)

class CallException(errorCode: Int, message: String) : VoiceException(errorCode, message)
