/*
 * Stores string values in an app-private SharedPreferences file for the KeyValueStore interface;
 * writes use apply(), so they reach disk asynchronously while later reads see them at once.
 */
package nl.zenrolor.voicepilot.policy

import android.content.Context
import android.content.SharedPreferences

/** [KeyValueStore] backed by app-private SharedPreferences. */
class SharedPrefsStore(
    context: Context,
    name: String = "zenrolor_voice_secure",
) : KeyValueStore {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Returns null when the key is absent.
     */
    override fun get(key: String): String? = prefs.getString(key, null)
    override fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
