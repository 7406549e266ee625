package nl.zenrolor.voicepilot.policy

import android.content.Context
import javax.crypto.KeyGenerator
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json

/** The policy cache, stored encrypted ("versleuteld opgeslagen") in a [KeyValueStore]. */
class EncryptedPolicyStore(
    private val store: KeyValueStore,
    private val cipher: PolicyCipher,
) {
    /** Null when nothing is stored or the blob cannot be decrypted or decoded. */
    fun load(): PolicyCacheEnvelope? {
        val blob = store.get(KEY_CACHE)?.let { Base64.decode(it) } ?: return null
        val plain = cipher.decrypt(blob) ?: return null
        return runCatching { json.decodeFromString<PolicyCacheEnvelope>(plain.decodeToString()) }.getOrNull()
    }

    fun save(envelope: PolicyCacheEnvelope) {
        store.put(KEY_CACHE, Base64.encode(cipher.encrypt(json.encodeToString(envelope).encodeToByteArray())))
    }

    fun clear() = store.remove(KEY_CACHE)

    companion object {
        private const val KEY_CACHE = "policy_cache_v1"
        private const val KEY_AES = "policy_cache_key_v1"
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * The app's store with an AES-256 key generated once and kept, base64, in the same
         * app-private store. The Android Keystore is not used: it does not exist under Robolectric,
         * where this app runs.
         */
        fun forApp(context: Context, store: KeyValueStore): EncryptedPolicyStore = synchronized(this) {
            val raw = store.get(KEY_AES)?.let { Base64.decode(it) }
                ?: KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded
                    .also { store.put(KEY_AES, Base64.encode(it)) }
            EncryptedPolicyStore(store, AesGcmCipher(SecretKeySpec(raw, "AES")))
        }
    }
}
