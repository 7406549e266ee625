package nl.zenrolor.voicepilot.voip

/**
 * Call-signalling operations whose outcomes are returned as [TransportResult]
 * values rather than thrown exceptions.
 */
interface VoiceTransport {
    /**
     * Closed set of outcomes, so a when over a result needs no else branch; failures carry only a
     * string code.
     */
    sealed interface TransportResult {
        data object Ok : TransportResult
        data class Failure(val code: String) : TransportResult
    }

    /**
     * Register this device for inbound invites using [accessToken] and the push
     * wake token [pushToken].
     */
    fun register(accessToken: String, pushToken: String): TransportResult

    /** Remove this device's registration. */
    fun unregister(): TransportResult

    /**
     * Feed an incoming push payload into the installed transport. The transport
     * invokes [onInviteReady] with the voice session id of the invite, or with
     * null when there is none. The default implementation ignores [data] and
     * invokes [onInviteReady] with null.
     */
    fun ingestPush(data: Map<String, String>, onInviteReady: (voiceSessionId: String?) -> Unit) {
        // The callback is still invoked, with null, so callers waiting on it always get an answer
        // even when no transport is installed.
        onInviteReady(null)
    }

    /**
     * The outcome of the most recent [register] attempt, if any. A transport
     * that keeps no such state returns null.
     */
    fun lastRegistrationOutcome(): TransportResult? = null

    /** Accept the invite for [voiceSessionId]. */
    fun accept(voiceSessionId: String, accessToken: String): TransportResult

    /** Reject the invite for [voiceSessionId]. */
    fun reject(voiceSessionId: String): TransportResult

    /** Disconnect the active call [voiceSessionId]. */
    fun disconnect(voiceSessionId: String): TransportResult

    /**
     * Reports failure as a TransportResult like the other call operations, not by throwing.
     */
    fun setMuted(voiceSessionId: String, muted: Boolean): TransportResult

    /**
     * The digits string goes to the transport as given; nothing here checks its characters.
     */
    fun sendDigits(voiceSessionId: String, digits: String): TransportResult
}
