package nl.zenrolor.voicepilot.voip

/**
 * Ergebnis eines Invites: angenommen oder abgelehnt.
 */
sealed interface InviteVerdict {
    /** Angenommener Invite mit Sitzungsdaten. */
    data class Accepted(
        val voiceSessionId: String,
        val accessToken: String,
        val identity: String,
        /** Anzeigedaten des Anrufers. */
        val display: VoiceCallerContext = VoiceCallerContext.UNKNOWN,
        /** `true` = ausgehender Anruf, `false` = eingehender Anruf. */
        val outgoing: Boolean = false,
    ) : InviteVerdict

    /** Abgelehnter Invite mit Ablehnungscode. */
    data class Rejected(val code: String) : InviteVerdict
}
