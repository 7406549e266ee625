package nl.zenrolor.voicepilot.ui

import kotlinx.serialization.json.JsonObject

import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.PilotCredentials

/**
 * Verstuur (`send=true`) of bewaar als concept een mail-payload.
 */
suspend fun sendOrSaveMailRequest(
    send: Boolean,
    creds: PilotCredentials,
    payload: JsonObject,
): ApiResult<*> =
    if (send) ZenrolorApp.api.sendMail(creds, payload)
    else ZenrolorApp.api.saveMailDraft(creds, payload)
