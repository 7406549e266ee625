package nl.zenrolor.voicepilot.voip

import android.util.Log
import java.util.concurrent.Executors
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult

/** Tells the server a voice session is over, with its outcome, off the calling (Telecom) thread. */
object VoiceSessionReleaser {
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "voice-release").apply { isDaemon = true } }

    fun report(voiceSessionId: String, outcome: String) {
        worker.execute {
            val credentials = ZenrolorApp.credentials.load() ?: return@execute
            val clientId = ZenrolorApp.voiceClients.clientId() ?: return@execute
            val result = ZenrolorApp.api.releaseVoiceSession(credentials, clientId, voiceSessionId, outcome)
            if (result is ApiResult.Failure) Log.i("ZenrolorVoice", "session release failed: ${result.code}")
        }
    }
}
