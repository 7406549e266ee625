package nl.zenrolor.voicepilot.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.voip.VoiceDeliveryReport

/** What the voice test asks the server to ring with: the titles shown and the text spoken. */
internal data class VoiceDeliveryPayload(val title: String, val voiceTitle: String, val spoken: String)

/** The voice test: asks the server to ring this device's voice clients, one report line per client. */
internal object VoiceDeliverPusher {
    class Outcome(val lines: List<VoiceDeliveryReport.Line>)

    suspend fun deliver(jti: String, payload: VoiceDeliveryPayload): Outcome = withContext(Dispatchers.IO) {
        val creds = ZenrolorApp.credentials.load() ?: return@withContext Outcome(emptyList())
        val clientId = ZenrolorApp.voiceClients.clientId()
        val r = runCatching {
            ZenrolorApp.api.deliverVoiceTest(creds, clientId, jti, payload.title, payload.voiceTitle, payload.spoken)
        }.getOrElse { ApiResult.Failure("network_error") }
        when (r) {
            is ApiResult.Ok -> Outcome(r.value.lines.map { VoiceDeliveryReport.line(it.clientId, it.platform, it.status, it.error) })
            is ApiResult.Failure -> Outcome(listOf(VoiceDeliveryReport.line(clientId.orEmpty(), null, null, r.code)))
        }
    }
}
