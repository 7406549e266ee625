package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

// Suggested business profile payload. Contacts and legal entries are nested
// under `public_contacts`/`legal`. Every field is optional and falls back to
// its default when absent.
@Serializable
data class BusinessSuggestionDto(
    val ok: Boolean = false,
    val reason: String? = null,
    val domain: String = "",
    val title: String? = null,
    val name: String? = null,
    val categories: List<String> = emptyList(),
    val public_contacts: List<SuggestContact> = emptyList(),
    val legal: List<SuggestLegal> = emptyList(),
    val source: String? = null,
    val stale: Boolean = false,
    val channels: List<SuggestChannel> = emptyList(),
    val opening_hours: SuggestOpeningHours? = null,
)
