package nl.zenrolor.voicepilot.net

import nl.zenrolor.voicepilot.policy.KeyValueStore

/** The signed-in user's session, as JSON in the app-private store; [auth] verifies new sign-ins. */
class UserSessionStore(
    private val store: KeyValueStore,
    credentials: () -> PilotCredentials?,
    api: NativeApiClient = NativeApiClient(userToken = { null }),
) {
    val auth = MagicLinkAuth(api, credentials)

    fun current(): UserSession? =
        store.get(KEY)?.let { runCatching { NativeApiClient.json.decodeFromString<UserSession>(it) }.getOrNull() }

    /** False when the store refuses or does not read back what was written. */
    fun accept(session: UserSession): Boolean = runCatching {
        val text = NativeApiClient.json.encodeToString(session)
        store.put(KEY, text)
        store.get(KEY) == text
    }.getOrDefault(false)

    fun invalidate() = store.remove(KEY)

    private companion object {
        const val KEY = "user_session"
    }
}

/** Exchanges the token hash of an approved sign-in for a user session (auth `verify`). */
class MagicLinkAuth(private val api: NativeApiClient, private val credentials: () -> PilotCredentials?) {
    fun verifyMagicLinkHash(hash: String): AuthResult {
        val creds = credentials() ?: return AuthResult.Failed("Dit toestel is nog niet gekoppeld.")
        val body = CanonicalJson.obj(linkedMapOf("action" to "verify", "token_hash" to hash))
        return when (val r = api.call<UserSession>(creds, PATH, body)) {
            is ApiResult.Ok -> AuthResult.Ok(r.value)
            is ApiResult.Failure -> AuthResult.Failed(
                if (r.code == "network_error") "Geen verbinding met zenroLor." else "Inloggen is niet gelukt (${r.code}).",
            )
        }
    }

    companion object {
        const val PATH = "/api/public/native/auth"
    }
}
