package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.MailOverviewResponse
import nl.zenrolor.voicepilot.net.PilotCredentials

/** Haal de Mail-overzichtsdata op voor `creds`. */
suspend fun mailOverviewRequest(creds: PilotCredentials): ApiResult<MailOverviewResponse> =
    ZenrolorApp.api.mailOverview(creds)
