/*
 * Fetches contact-card profiles from the server and publishes them in a state flow, keyed by
 * label.
 */
package nl.zenrolor.voicepilot.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.CardProfileDto

/**
 * Label→profiel, zoals de server het levert.
 */
object CardMeta {
    val profiles: MutableStateFlow<Map<String, CardProfileDto>> = MutableStateFlow(emptyMap())

    suspend fun load() {
        val creds = runCatching { ZenrolorApp.credentials.load() }.getOrNull() ?: return
        // Missing credentials, an exception or a non-Ok result leave the previous map in place. If
        // labels repeat, associateBy keeps the last profile.
        val r = withContext(Dispatchers.IO) { runCatching { ZenrolorApp.api.contactCardMeta(creds) }.getOrNull() }
        (r as? ApiResult.Ok)?.value?.let { m ->
            profiles.value = m.profiles.associateBy { it.label }
        }
    }
}
