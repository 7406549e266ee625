package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/** Authenticated user info. */
@Serializable
data class AuthUser(
    val id: String = "",
    val email: String? = null,
)
