package nl.zenrolor.voicepilot.ui

import com.google.firebase.messaging.FirebaseMessaging

/** Haalt de FCM-registratietoken. Kan nooit crashen; null als de token niet op tijd beschikbaar is. */
internal object PushToken {
    fun current(): String? = runCatching {
        val task = FirebaseMessaging.getInstance().token
        val deadline = System.currentTimeMillis() + 8_000
        // Blocks the calling thread up to 8 seconds, polling every 100 ms, so it must not run on
        // the main thread.
        while (!task.isComplete && System.currentTimeMillis() < deadline) Thread.sleep(100)
        // An unfinished or failed task throws here, which runCatching turns into null.
        task.result?.takeIf { it.isNotBlank() }
    }.getOrNull()
}
