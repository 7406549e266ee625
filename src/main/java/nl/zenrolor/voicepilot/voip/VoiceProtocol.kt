package nl.zenrolor.voicepilot.voip

/** What this client's voice stack supports, as told to the server at registration. */
object VoiceProtocol {
    val CAPABILITIES: List<String> = listOf(
        "incoming_invite",
        "session_claim",
        "session_release",
        "cancel",
        "dtmf",
        "mute",
        "hold",
    )
}
