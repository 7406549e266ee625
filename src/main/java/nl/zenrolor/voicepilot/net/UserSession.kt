package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A signed-in user's session as the auth service issues it. */
@Serializable
data class UserSession(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    val user: AuthUser = AuthUser(),
) {
    override fun toString(): String = "UserSession(user=${user.id})"
}

/** Outcome of verifying a sign-in; [Failed.message] is shown to the user. */
sealed interface AuthResult {
    data class Ok(val session: UserSession) : AuthResult
    data class Failed(val message: String) : AuthResult
}
