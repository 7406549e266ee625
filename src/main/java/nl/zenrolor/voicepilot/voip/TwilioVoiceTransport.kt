package nl.zenrolor.voicepilot.voip

import android.content.Context
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.MessageListener
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.UnregistrationListener
import com.twilio.voice.Voice
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * `VoiceTransport` backed by the Twilio Voice Android SDK.
 *
 * Registration binds the access token and the FCM push token with Twilio:
 *
 *  - `handleMessage` push ingest → `CallInvite` / `CancelledCallInvite`.
 *  - The invite's `customParameters["voiceSessionId"]` maps it to the owning session.
 *  - `accept`/`reject` act on the stored invite; the `Call.Listener` forwards
 *    `onDisconnected` / `onConnectFailure` to the [ZenrolorConnection] of that session.
 */
class TwilioVoiceTransport(private val context: Context) : VoiceTransport {

  /**
   * Keyed by voiceSessionId; an entry lives from push ingest until accept, reject, cancellation or
   * unregister removes it, so each invite is answered at most once.
   */
  private val invites = ConcurrentHashMap<String, CallInvite>()
  /**
   * Holds only calls that were accepted and have not yet disconnected, failed or been dropped by
   * unregister.
   */
  private val calls = ConcurrentHashMap<String, Call>()

  /**
   * Written from Twilio listener threads and read by lastRegistrationOutcome, so it is volatile
   * rather than guarded by a lock.
   */
  @Volatile private var registrationOutcome: VoiceTransport.TransportResult? = null
  /** Counts register and unregister calls, so an older registration's listener reports nothing. */
  private val registrationSeq = AtomicInteger()
  @Volatile private var lastAccessToken: String? = null
  @Volatile private var lastPushToken: String? = null

  /**
   * Outcome reported by Twilio's `RegistrationListener` for the latest [register] call.
   * `null` = unknown (no callback has fired yet).
   */
  override fun lastRegistrationOutcome(): VoiceTransport.TransportResult? = registrationOutcome

  /**
   * The returned Ok only means the request was handed to Twilio; the real result arrives later
   * through lastRegistrationOutcome.
   */
  override fun register(accessToken: String, pushToken: String): VoiceTransport.TransportResult =
    runCatching {
      // Both tokens are kept before the SDK call so that unregister can use the same pair even if
      // Twilio later reports an error.
      lastAccessToken = accessToken
      lastPushToken = pushToken
      // A fresh registration resets the signal to "unknown" until Twilio confirms.
      registrationOutcome = null
      val seq = registrationSeq.incrementAndGet()
      Voice.register(
        accessToken,
        Voice.RegistrationChannel.FCM,
        pushToken,
        object : RegistrationListener {
          // This callback may fire after a newer register call; it then leaves that call's state
          // alone.
          override fun onRegistered(accessToken: String, fcmToken: String) {
            if (seq != registrationSeq.get()) return
            registrationOutcome = VoiceTransport.TransportResult.Ok
          }

          override fun onError(
            error: RegistrationException,
            accessToken: String,
            fcmToken: String,
          ) {
            if (seq != registrationSeq.get()) return
            registrationOutcome =
              VoiceTransport.TransportResult.Failure("twilio_${error.errorCode}")
          }
        },
      )
      // Returned before either listener callback has run.
      VoiceTransport.TransportResult.Ok
    }.getOrElse { VoiceTransport.TransportResult.Failure("register_failed") }

  override fun ingestPush(data: Map<String, String>, onInviteReady: (String?) -> Unit) {
    // Voice.handleMessage returns false when the payload is not a Twilio message; an exception is
    // treated the same way.
    val accepted = runCatching {
      Voice.handleMessage(
        context,
        data,
        object : MessageListener {
          override fun onCallInvite(invite: CallInvite) {
            val voiceSessionId = invite.customParameters["voiceSessionId"]
            // An invite without a session id can't be routed, so it is reported as unusable and
            // never stored.
            if (voiceSessionId == null) {
              onInviteReady(null)
              return
            }
            // A second invite with the same id replaces the first without answering it.
            invites[voiceSessionId] = invite
            onInviteReady(voiceSessionId)
          }

          override fun onCancelledCallInvite(cancelled: CancelledCallInvite, e: CallException?) {
            // A cancellation without a session id is ignored, because there is no stored invite to
            // match it against.
            val voiceSessionId = cancelled.customParameters["voiceSessionId"] ?: return
            invites.remove(voiceSessionId)
            // Ends the matching telecom connection, if there is one.
            ZenrolorVoipCalls.find(voiceSessionId)?.finishRemotely()
          }
        },
      )
    }.getOrDefault(false)
    // Makes sure the caller always gets a null answer for pushes that are not Twilio messages. A
    // Twilio message that is only a cancellation does not call onInviteReady at all.
    if (!accepted) onInviteReady(null)
  }

  override fun accept(voiceSessionId: String, accessToken: String): VoiceTransport.TransportResult {
    // The invite is removed before accepting, so even a failed accept can't be retried with the
    // same invite.
    val invite = invites.remove(voiceSessionId)
      ?: return VoiceTransport.TransportResult.Failure("unknown_invite")
    return runCatching {
      // The listener is tied to this session id, so its callbacks clear this entry and end the
      // matching telecom connection.
      val call = invite.accept(context, callListener(voiceSessionId))
      calls[voiceSessionId] = call
      VoiceTransport.TransportResult.Ok
    }.getOrElse { VoiceTransport.TransportResult.Failure("accept_failed") }
  }

  override fun reject(voiceSessionId: String): VoiceTransport.TransportResult {
    val invite = invites.remove(voiceSessionId)
      ?: return VoiceTransport.TransportResult.Failure("unknown_invite")
    return runCatching {
      invite.reject(context)
      VoiceTransport.TransportResult.Ok
    }.getOrElse { VoiceTransport.TransportResult.Failure("reject_failed") }
  }

  override fun disconnect(voiceSessionId: String): VoiceTransport.TransportResult {
    // The entry is removed first, so a second disconnect returns unknown_call and does not call
    // the SDK again.
    val call = calls.remove(voiceSessionId)
      ?: return VoiceTransport.TransportResult.Failure("unknown_call")
    return runCatching {
      call.disconnect()
      VoiceTransport.TransportResult.Ok
    }.getOrElse { VoiceTransport.TransportResult.Failure("disconnect_failed") }
  }

  override fun setMuted(voiceSessionId: String, muted: Boolean): VoiceTransport.TransportResult {
    val call = calls[voiceSessionId]
      ?: return VoiceTransport.TransportResult.Failure("unknown_call")
    return runCatching {
      call.mute(muted)
      VoiceTransport.TransportResult.Ok
    }.getOrElse { VoiceTransport.TransportResult.Failure("mute_failed") }
  }

  override fun sendDigits(voiceSessionId: String, digits: String): VoiceTransport.TransportResult {
    val call = calls[voiceSessionId]
      ?: return VoiceTransport.TransportResult.Failure("unknown_call")
    return runCatching {
      call.sendDigits(digits)
      VoiceTransport.TransportResult.Ok
    }.getOrElse { VoiceTransport.TransportResult.Failure("dtmf_failed") }
  }

  override fun unregister(): VoiceTransport.TransportResult {
    val accessToken = lastAccessToken
    val pushToken = lastPushToken
    // Without a successful earlier register there is no token pair to unregister with.
    if (accessToken == null || pushToken == null) {
      return VoiceTransport.TransportResult.Failure("not_registered")
    }
    return runCatching {
      Voice.unregister(
        accessToken,
        Voice.RegistrationChannel.FCM,
        pushToken,
        object : UnregistrationListener {
          override fun onUnregistered(
            accessToken: String?,
            fcmToken: String?,
          ) {
            // Twilio confirmed the token is gone from its registry.
          }

          override fun onError(
            error: RegistrationException,
            accessToken: String,
            fcmToken: String,
          ) {
            // Twilio could not confirm removal; best effort.
          }
        },
      )
      // Local state is cleared right after the request is sent, without waiting for Twilio's
      // confirmation; pending invites are rejected and live calls hung up first.
      invites.values.forEach { runCatching { it.reject(context) } }
      invites.clear()
      calls.values.forEach { runCatching { it.disconnect() } }
      calls.clear()
      registrationSeq.incrementAndGet()
      lastAccessToken = null
      lastPushToken = null
      registrationOutcome = null
      VoiceTransport.TransportResult.Ok
    }.getOrElse { VoiceTransport.TransportResult.Failure("unregister_failed") }
  }

  /** Forward live Twilio lifecycle to the telecom connection + the session registry. */
  private fun callListener(voiceSessionId: String) = object : Call.Listener {
    override fun onRinging(call: Call) {}

    override fun onConnected(call: Call) {}

    override fun onReconnecting(call: Call, error: CallException) {}

    override fun onReconnected(call: Call) {}

    override fun onDisconnected(call: Call, error: CallException?) {
      calls.remove(voiceSessionId)
      // A disconnect that carries an error is passed on as abnormal; a clean hangup is not.
      ZenrolorVoipCalls.find(voiceSessionId)?.finishRemotely(error != null)
    }

    override fun onConnectFailure(call: Call, error: CallException) {
      calls.remove(voiceSessionId)
      ZenrolorVoipCalls.find(voiceSessionId)?.finishRemotely(true)
    }

    override fun onCallQualityWarningsChanged(
      call: Call,
      previousWarnings: MutableSet<Call.CallQualityWarning>,
      currentWarnings: MutableSet<Call.CallQualityWarning>,
    ) {}
  }
}
