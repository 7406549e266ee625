package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class MailListResponse(
    val aliases: List<MailAliasDto> = emptyList(),
    val mails: List<MailItemDto> = emptyList(),
)
