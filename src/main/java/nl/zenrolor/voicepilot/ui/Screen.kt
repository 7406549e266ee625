package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.net.MailItemDto
import nl.zenrolor.voicepilot.net.MailOverviewAliasDto
import nl.zenrolor.voicepilot.net.VoiceContactDto

/** Top-level destinations. */
sealed interface Screen {
    data object Home : Screen
    data object Contacts : Screen
    data class Contact(val c: VoiceContactDto) : Screen
    data object Intake : Screen
    /**
     * rootId defaults to null; callers that open a thread by id alone can leave it out.
     */
    data class Thread(val id: String, val name: String, val rootId: String? = null) : Screen

    // tabs
    data object Chats : Screen
    data object Mail : Screen
    data object Calls : Screen
    data object Cards : Screen

    // mail-compose: optioneel met alias en/of een te bewerken draft.
    data class MailCompose(val alias: MailOverviewAliasDto? = null, val draft: MailItemDto? = null) : Screen

    // mail: inbox per alias en detail van één bericht
    data class MailInbox(val alias: MailOverviewAliasDto) : Screen
    /**
     * Carries the alias and the full item besides the id, so the detail view opens without another
     * lookup.
     */
    data class MailDetail(val id: String, val alias: MailOverviewAliasDto, val item: MailItemDto) : Screen
}
