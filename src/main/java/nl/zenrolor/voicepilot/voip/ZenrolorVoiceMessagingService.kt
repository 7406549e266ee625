package nl.zenrolor.voicepilot.voip

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult

/**
 * FCM entry point. On a new push token the device registers (or reuses) its
 * voice client, sends a heartbeat and registers the transport with a fresh
 * access token; incoming pushes are routed to the health, call-alert or
 * voice-invite handling.
 */
class ZenrolorVoiceMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = registerPushToken(token)

    override fun onMessageReceived(message: RemoteMessage) {
        // Health pushes are checked first and never reach Telecom.
        if (PushHealthHandler.isHealth(message.data)) {
            PushHealthHandler.handle(applicationContext, message.data)
            return
        }
        // Incoming-call alerts are handled by their own notification path.
        if (CallAlertHandler.isCallAlert(message.data)) {
            CallAlertHandler.handle(applicationContext, message.data)
            return
        }
        // Pushes other than health and call alerts are dropped without credentials.
        val credentials = ZenrolorApp.credentials.load() ?: return
        // The client id may be null here; the coordinator receives it as is.
        val clientId = ZenrolorApp.voiceClients.clientId()
        val provider = VoiceTransportProvider.current()

        // The callback may run on a transport thread, so it stays short and hands work off.
        provider.ingestPush(message.data) { transportSessionId ->
            // A payload whose session id cannot be extracted is rejected
            // outright, never guessed.
            if (transportSessionId == null) {
                Log.i("ZenrolorVoice", "invite rejected: transport_payload_invalid")
                return@ingestPush
            }
            // The verifier keys on voice_session_id, so add the transport's
            // session id to the push data before verification.
            val verifiable = message.data + mapOf("voice_session_id" to transportSessionId)
            // Verification makes network calls, so it runs on its own thread rather than the push
            // callback.
            Thread {
                val verdict = VoiceInviteCoordinator(ZenrolorApp.api)
                    .handle(credentials, clientId, verifiable)
                when (verdict) {
                    is InviteVerdict.Accepted -> {
                        // Start collecting this call's lifecycle trace before
                        // presenting it; tracing failures are ignored.
                        runCatching {
                            // Armed before presentation so the trace covers the call from its
                            // first state change.
                            PresentationTrace.arm(verdict.voiceSessionId)
                        }
                        ZenrolorVoipCalls.presentIncoming(
                            applicationContext,
                            verdict,
                            verdict.display.displayName,
                        )
                    }
                    is InviteVerdict.Rejected ->
                        Log.i("ZenrolorVoice", "invite rejected: ${verdict.code}")
                }
            }.start()
        }
    }
}

/** Registers [token] for voice: on a new push token, and after a pairing (performPairing) with the current one. */
fun registerPushToken(token: String) {
    // Without stored credentials nothing is registered; a pairing or the next token refresh retries.
    val credentials = ZenrolorApp.credentials.load() ?: return
    // A stored client id is reused, so a token refresh only registers a new client when none
    // exists yet.
    val clientId = ZenrolorApp.voiceClients.clientId()
        ?: when (val reg = ZenrolorApp.api.registerVoiceClient(credentials, token)) {
            is ApiResult.Ok -> {
                ZenrolorApp.voiceClients.store(reg.value.clientId)
                reg.value.clientId
            }
            else -> return
        }
    // The heartbeat result is ignored; the transport is still registered if a token is
    // obtained.
    ZenrolorApp.api.heartbeatVoiceClient(credentials, clientId, token)
    when (val tokenResult = ZenrolorApp.api.voiceClientToken(credentials, clientId)) {
        is ApiResult.Ok -> VoiceTransportProvider.current().register(
            accessToken = tokenResult.value.accessToken,
            pushToken = token,
        )
        is ApiResult.Failure -> {
            Log.i("ZenrolorVoice", "voice token unavailable: ${tokenResult.code}")
        }
    }
}
