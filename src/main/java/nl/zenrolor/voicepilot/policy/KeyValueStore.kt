package nl.zenrolor.voicepilot.policy

/** Storage boundary for small string values (app-private). */
interface KeyValueStore {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}
