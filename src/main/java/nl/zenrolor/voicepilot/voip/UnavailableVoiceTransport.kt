/*
 * Implements VoiceTransport without doing any transport work: each operation returns a Failure
 * carrying the one constructor-supplied code, and the class is open so a subclass can replace
 * single operations.
 */
package nl.zenrolor.voicepilot.voip

/**
 * Transport used where no VoIP SDK is available: every operation fails closed with
 * [code], and an ingested push never yields an invite.
 */
open class UnavailableVoiceTransport(private val code: String = "transport_not_available") :
    VoiceTransport {
    /**
     * The return types are narrowed to Failure, so code that holds this class knows statically
     * that no call succeeds.
     */
    override fun register(
        accessToken: String,
        pushToken: String,
    ): VoiceTransport.TransportResult.Failure = VoiceTransport.TransportResult.Failure(code)

    override fun ingestPush(
        data: Map<String, String>,
        onInviteReady: (String?) -> Unit,
    ) {
        // Calls back at once with null, the same signal the Twilio transport gives for a push
        // without a session id.
        onInviteReady(null)
    }

    override fun accept(
        voiceSessionId: String,
        accessToken: String,
    ): VoiceTransport.TransportResult.Failure = VoiceTransport.TransportResult.Failure(code)

    override fun reject(voiceSessionId: String): VoiceTransport.TransportResult.Failure =
        VoiceTransport.TransportResult.Failure(code)

    override fun disconnect(voiceSessionId: String): VoiceTransport.TransportResult.Failure =
        VoiceTransport.TransportResult.Failure(code)

    override fun setMuted(
        voiceSessionId: String,
        muted: Boolean,
    ): VoiceTransport.TransportResult.Failure = VoiceTransport.TransportResult.Failure(code)

    override fun sendDigits(
        voiceSessionId: String,
        digits: String,
    ): VoiceTransport.TransportResult.Failure = VoiceTransport.TransportResult.Failure(code)

    override fun unregister(): VoiceTransport.TransportResult.Failure =
        VoiceTransport.TransportResult.Failure(code)
}
