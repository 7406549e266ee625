package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class MailOverviewResponse(
    val aliases: List<MailOverviewAliasDto> = emptyList(),
)
