package nl.zenrolor.voicepilot.voip

import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.NativeApiClient
import nl.zenrolor.voicepilot.net.PilotCredentials

/**
 * Turns a ringing invite into a verdict: only a session this client claims from the server is
 * presented; the claim gives the caller's display data and the session's access token.
 */
class VoiceInviteCoordinator(private val api: NativeApiClient) {
    fun handle(credentials: PilotCredentials, clientId: String?, data: Map<String, String>): InviteVerdict {
        val voiceSessionId = data["voice_session_id"]?.takeIf { it.isNotBlank() }
            ?: return InviteVerdict.Rejected("missing_session_id")
        if (clientId == null) return InviteVerdict.Rejected("no_voice_client")
        val claim = when (val r = api.claimVoiceSession(credentials, clientId, voiceSessionId)) {
            is ApiResult.Ok -> r.value
            is ApiResult.Failure -> return InviteVerdict.Rejected(r.code)
        }
        // The server must answer for the session that rang, not another one.
        if (claim.voiceSessionId != voiceSessionId) return InviteVerdict.Rejected("session_mismatch")
        val d = claim.display
        return InviteVerdict.Accepted(
            voiceSessionId = voiceSessionId,
            accessToken = claim.accessToken,
            identity = claim.identity,
            display = VoiceCallerContext.of(d?.displayName, d?.relationshipLabel, d?.profileLabel, d?.trustline),
            outgoing = claim.direction == "outgoing",
        )
    }
}
