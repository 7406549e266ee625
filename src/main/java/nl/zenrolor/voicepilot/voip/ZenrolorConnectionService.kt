package nl.zenrolor.voicepilot.voip

import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/** Telecom's way to the app's self-managed calls: one [ZenrolorConnection] per voice session. */
class ZenrolorConnectionService : ConnectionService() {
    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest,
    ): Connection {
        val payload = payload(request.extras)
        val id = payload?.getString(ZenrolorVoipCalls.EXTRA_SESSION_ID)
        val token = payload?.getString(ZenrolorVoipCalls.EXTRA_ACCESS_TOKEN)
        if (id == null || token == null) {
            return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))
        }
        val name = payload.getString(ZenrolorVoipCalls.EXTRA_DISPLAY_NAME)
        val connection = ZenrolorConnection(id, VoiceTransportProvider.current(), token) {
            ZenrolorVoipCalls.remove(it)
        }
        connection.setAddress(request.address, TelecomManager.PRESENTATION_ALLOWED)
        if (!name.isNullOrBlank()) connection.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED)
        connection.setRinging()
        ZenrolorVoipCalls.attach(applicationContext, connection, name)
        return connection
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest,
    ) {
        // Telecom refused the call (e.g. another call is busy): the invite is declined.
        val id = payload(request.extras)?.getString(ZenrolorVoipCalls.EXTRA_SESSION_ID) ?: return
        VoiceTransportProvider.current().reject(id)
        ZenrolorVoipCalls.remove(id)
        VoiceSessionReleaser.report(id, "rejected")
    }

    /** Telecom hands the incoming-call extras over flat or still nested, depending on the path. */
    private fun payload(extras: Bundle?): Bundle? {
        val nested = extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)
        return when (
            IncomingExtrasLayout.of(
                hasOuter = extras != null,
                outerHasSessionKey = extras?.containsKey(ZenrolorVoipCalls.EXTRA_SESSION_ID) == true,
                hasNestedBundle = nested != null,
            )
        ) {
            IncomingExtrasLayout.NONE -> null
            IncomingExtrasLayout.FLAT -> extras
            IncomingExtrasLayout.NESTED -> nested
        }
    }
}
