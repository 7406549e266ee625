package nl.zenrolor.voicepilot.policy

import android.content.Context
import java.util.UUID

/** Per-install binding id sent when pairing, created once in the app-private store. */
object DeviceBinding {
    private const val KEY = "device_binding_v1"

    fun get(context: Context): String = synchronized(this) {
        val store = SharedPrefsStore(context)
        store.get(KEY) ?: UUID.randomUUID().toString().also { store.put(KEY, it) }
    }
}
