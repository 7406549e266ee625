package nl.zenrolor.voicepilot.voip

import nl.zenrolor.voicepilot.policy.KeyValueStore

/**
 * Persists the opaque {@code client_id} returned at registration. Storage
 * failures are swallowed; a failed read yields {@code null}.
 */
class VoiceClientRegistry(private val store: KeyValueStore) {

    /**
     * A blank stored value counts as absent, and a store exception also reads as null.
     */
    fun clientId(): String? =
        runCatching { store.get(KEY)?.takeIf { it.isNotBlank() } }.getOrNull()

    /**
     * A failed write is silently dropped, so the next clientId() may still return null.
     */
    fun store(clientId: String) {
        runCatching { store.put(KEY, clientId) }
    }

    fun clear() {
        runCatching { store.remove(KEY) }
    }

    private companion object {
        /**
         * The key name must stay unchanged or stored ids become unreadable.
         */
        const val KEY = "voice_client_id_v1"
    }
}
