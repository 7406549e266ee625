/*
 * Hands an accepted invite to Telecom as a self-managed incoming call and keeps each call's
 * connection until it is removed. presentIncoming registers the app's phone account, parks the
 * verdict in pending under its voice session id and asks Telecom for the call. When the connection
 * service builds the connection, attach moves it into connections and takes the parked verdict
 * back out to decide what caller to show. remove clears the id from both maps. An id therefore
 * sits in pending only between presentIncoming and attach, or until a failed hand-off drops it.
 */
package nl.zenrolor.voicepilot.voip

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of the live self-managed calls, and the way in: an accepted invite is handed to
 * Telecom through the app's self-managed [PhoneAccount], and Telecom then asks
 * [ZenrolorConnectionService] for the connection.
 */
object ZenrolorVoipCalls {
    /**
     * Keys of the inner bundle that presentIncoming passes to Telecom as
     * EXTRA_INCOMING_CALL_EXTRAS.
     */
    const val EXTRA_SESSION_ID = "nl.zenrolor.voice.SESSION_ID"
    const val EXTRA_ACCESS_TOKEN = "nl.zenrolor.voice.ACCESS_TOKEN"
    const val EXTRA_DISPLAY_NAME = "nl.zenrolor.voice.DISPLAY_NAME"
    /**
     * Fixed id, so every accountHandle call yields an equal handle and each registration replaces
     * the same account.
     */
    private const val ACCOUNT_ID = "zenrolor_voip"

    /**
     * Keyed by voice session id; only attach adds entries and only remove takes them out.
     */
    private val connections = ConcurrentHashMap<String, ZenrolorConnection>()

    /** Caller context of invites handed to Telecom, until their connection is created. */
    private val pending = ConcurrentHashMap<String, InviteVerdict.Accepted>()

    /**
     * Null before attach has run for the id, or after remove.
     */
    fun find(voiceSessionId: String): ZenrolorConnection? = connections[voiceSessionId]

    fun accountHandle(ctx: Context) = PhoneAccountHandle(
        ComponentName(ctx, ZenrolorConnectionService::class.java),
        ACCOUNT_ID,
    )

    fun presentIncoming(ctx: Context, verdict: InviteVerdict.Accepted, displayName: String) {
        val telecom = ctx.getSystemService(TelecomManager::class.java)
        val handle = accountHandle(ctx)
        // Registered on every call so the account exists before addNewIncomingCall uses its
        // handle.
        telecom.registerPhoneAccount(
            PhoneAccount.builder(handle, "zenroLor")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .build(),
        )
        // Stored before the hand-off, so the verdict is already there whenever attach runs.
        pending[verdict.voiceSessionId] = verdict
        val call = Bundle().apply {
            putString(EXTRA_SESSION_ID, verdict.voiceSessionId)
            putString(EXTRA_ACCESS_TOKEN, verdict.accessToken)
            putString(EXTRA_DISPLAY_NAME, displayName)
        }
        // Outer extras: the call's address plus the inner bundle of session id, token and display
        // name.
        val extras = Bundle().apply {
            putParcelable(
                TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                Uri.fromParts("zenrolor", verdict.voiceSessionId, null),
            )
            putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, call)
        }
        PresentationTrace.mark(verdict.voiceSessionId, "telecom")
        // runCatching catches any Throwable here. On failure the parked verdict is dropped,
        // because no connection will come to claim it, and only the exception's class name is
        // logged.
        runCatching { telecom.addNewIncomingCall(handle, extras) }.onFailure {
            pending.remove(verdict.voiceSessionId)
            Log.w("ZenrolorVoice", "addNewIncomingCall failed: ${it.javaClass.simpleName}")
        }
    }

    /** Called by the connection service once Telecom accepted the incoming call. */
    internal fun attach(ctx: Context, connection: ZenrolorConnection, displayName: String?) {
        // The connection's own session id is the key that links it to the verdict parked by
        // presentIncoming.
        val id = connection.voiceSessionId
        connections[id] = connection
        val verdict = pending.remove(id)
        // With no parked verdict (already removed, or never handed off here), the caller shows as
        // UNKNOWN.
        val caller = verdict?.display ?: VoiceCallerContext.UNKNOWN
        // A non-blank displayName from the connection replaces the verdict's display name. A
        // missing verdict counts as not outgoing.
        ZenrolorCallPresentation.onIncoming(
            ctx,
            id,
            if (displayName.isNullOrBlank()) caller else caller.copy(displayName = displayName),
            verdict?.outgoing ?: false,
        )
    }

    /**
     * Clears both maps, so a session that never reached attach leaves no parked verdict behind.
     */
    internal fun remove(voiceSessionId: String) {
        connections.remove(voiceSessionId)
        pending.remove(voiceSessionId)
    }
}
