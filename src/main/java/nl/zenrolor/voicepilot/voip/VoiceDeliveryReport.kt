package nl.zenrolor.voicepilot.voip

/** Result lines of the voice test (deliver): one per registered voice client of this device. */
object VoiceDeliveryReport {
    sealed interface State {
        /** The push went out; the session rings on that client. */
        data object Pushed : State
        data class Failed(val code: String) : State
    }

    data class Line(val clientId: String, val platform: String?, val state: State) {
        fun render(): String {
            val who = "Client …${clientId.takeLast(6)}" + (platform?.let { " ($it)" } ?: "")
            return when (state) {
                State.Pushed -> "$who: push verstuurd"
                is State.Failed -> "$who: mislukt (${state.code})"
            }
        }
    }

    /** A line from the server's wire values (`status` "pushed", else failed with `error`). */
    fun line(clientId: String, platform: String?, status: String?, error: String?): Line =
        Line(clientId, platform, if (status == "pushed") State.Pushed else State.Failed(error ?: status ?: "unknown"))

    fun summary(lines: List<Line>): String = when {
        lines.isEmpty() -> "Geen Voice-clients geregistreerd."
        else -> "${lines.count { it.state == State.Pushed }} van ${lines.size} clients bereikt."
    }
}
