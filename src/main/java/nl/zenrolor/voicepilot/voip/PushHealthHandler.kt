package nl.zenrolor.voicepilot.voip

import android.content.Context
import android.util.Log
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult

/**
 * Push-health probes (`type=push_health`, `v=1`): the server checks that pushes reach this
 * client; the answer is a voice-client heartbeat, which tells the server the push arrived.
 */
object PushHealthHandler {
    fun isHealth(data: Map<String, String>): Boolean =
        data["type"] == "push_health" && data["v"] == "1"

    fun handle(ctx: Context, data: Map<String, String>) {
        val clientId = ZenrolorApp.voiceClients.clientId() ?: return
        // A probe meant for another (older) client of this device is not ours to answer.
        if (data["client_id"].let { it != null && it != clientId }) return
        Thread {
            val credentials = ZenrolorApp.credentials.load() ?: return@Thread
            val result = ZenrolorApp.api.heartbeatVoiceClient(credentials, clientId, null)
            if (result is ApiResult.Failure) Log.i("ZenrolorVoice", "push health answer failed: ${result.code}")
        }.start()
    }
}
