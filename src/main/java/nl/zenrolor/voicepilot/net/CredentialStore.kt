package nl.zenrolor.voicepilot.net

import nl.zenrolor.voicepilot.policy.KeyValueStore

/** The device credential, as JSON in the app-private store. */
class CredentialStore(private val store: KeyValueStore) {

    /**
     * A stored value that no longer decodes reads as no credentials.
     */
    fun load(): PilotCredentials? =
        store.get(KEY)?.let { runCatching { NativeApiClient.json.decodeFromString<PilotCredentials>(it) }.getOrNull() }

    /** False when the store refuses or does not read back what was written. */
    fun save(credentials: PilotCredentials): Boolean = runCatching {
        // An exception from encoding or from the store also gives false.
        val text = NativeApiClient.json.encodeToString(credentials)
        store.put(KEY, text)
        // The read-back catches a store that silently ignores the write.
        store.get(KEY) == text
    }.getOrDefault(false)

    fun clear() = store.remove(KEY)

    private companion object {
        const val KEY = "pilot_credentials"
    }
}
