package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Alleen het `user_session`-veld van de session-check-antwoord.
 */
@Serializable
data class SessionCheckDto(
    @SerialName("user_session") val userSession: Boolean = false,
)
