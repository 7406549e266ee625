package nl.zenrolor.voicepilot.policy

import kotlinx.serialization.json.Json

/** Durable [ClaimStore]: the claim ledger as one JSON map in the app's [KeyValueStore]. */
class KeyValueClaimStore(private val store: KeyValueStore) : ClaimStore {

    // An unreadable ledger loads as empty; the server still refuses a second consume.
    override fun load(): Map<String, Long> =
        store.get(KEY)?.let { runCatching { Json.decodeFromString<Map<String, Long>>(it) }.getOrNull() }.orEmpty()

    /** True only when the store reads back what was written (fail-closed for the registry). */
    override fun save(claims: Map<String, Long>): Boolean = runCatching {
        val encoded = Json.encodeToString(claims)
        store.put(KEY, encoded)
        store.get(KEY) == encoded
    }.getOrDefault(false)

    override fun clear() = store.remove(KEY)

    private companion object {
        const val KEY = "one_shot_claims_v1"
    }
}
