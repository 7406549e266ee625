package nl.zenrolor.voicepilot.policy

import android.content.Context
import java.security.SecureRandom

/** Per-install random salt for [CallerKey], created once in the app-private store. */
object DeviceSalt {
    private const val KEY = "device_salt_v1"

    fun get(context: Context): String = synchronized(this) {
        val store = SharedPrefsStore(context)
        store.get(KEY) ?: Base64.encode(ByteArray(32).also { SecureRandom().nextBytes(it) })
            .also { store.put(KEY, it) }
    }
}
