package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.MailComposeContextDto
import nl.zenrolor.voicepilot.net.MailOverviewAliasDto
import nl.zenrolor.voicepilot.net.PilotCredentials

/** Haal de compose-context op voor `alias`. */
suspend fun mailComposeContextRequest(
    creds: PilotCredentials,
    alias: MailOverviewAliasDto,
): ApiResult<MailComposeContextDto> = ZenrolorApp.api.mailComposeContext(creds, alias.id)
