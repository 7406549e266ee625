package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.net.VoiceAccessDto
import nl.zenrolor.voicepilot.net.VoiceContactDto
import nl.zenrolor.voicepilot.net.VoiceContextDto
import nl.zenrolor.voicepilot.net.VoiceLookupResponse
import nl.zenrolor.voicepilot.net.VoiceRecentDto

/**
 * Pure, side-effect-free helpers backing the contacts/recents tabs, contact
 * display shaping, and provenance labels. Kept independent of Compose and Android.
 *
 * These helpers only render and phrase backend data: callability, relationship and
 * provenance values come from the backend and are never derived locally.
 */
object DialerModels {

    /** Filter keys surfaced on the recents tab. */
    val RECENT_FILTERS = listOf("Alle", "Gemist", "Inkomend", "Uitgaand", "Voicemail")

    /** Case-insensitive, trimmed substring filter over the directory names. */
    fun filterContacts(contacts: List<VoiceContactDto>, term: String): List<VoiceContactDto> {
        // A blank or whitespace-only term trims to empty and returns the input list unchanged, not
        // a filtered copy.
        val needle = term.trim().lowercase()
        if (needle.isEmpty()) return contacts
        // Only displayName is searched, so a typed number never matches here.
        return contacts.filter { it.displayName.lowercase().contains(needle) }
    }

    /**
     * A contact is only selectable for a call when the backend reports it callable,
     * it is a zenroLor contact, and it has a non-blank relationship id.
     */
    fun canCall(contact: VoiceContactDto): Boolean =
        contact.callable && contact.isZenrolor && contact.relationshipId.isNotBlank()

    /**
     * Compact secondary line for a contact row: relationship label and profile label.
     * Returns null when neither label is available.
     */
    fun secondaryLine(contact: VoiceContactDto): String? =
        listOfNotNull(
            contact.relationshipLabel?.takeIf { it.isNotBlank() },
            contact.profileLabel?.takeIf { it.isNotBlank() },
        ).takeIf { it.isNotEmpty() }?.joinToString(" · ")

    /**
     * Recents-row line: direction, outcome, duration (only for completed calls with a
     * positive duration), profile label, then the backend-supplied provenance labels.
     * Anything not reported as outgoing reads "Inkomend".
     */
    fun recentLine(recent: VoiceRecentDto): String {
        // Direction and outcome are always the first two parts; missing direction values fall
        // through to "Inkomend".
        val parts = mutableListOf(
            if (recent.direction == "outgoing") "Uitgaand" else "Inkomend",
            outcomeLabel(recent.outcome),
        )
        // Durations are shown only for completed calls, and a null or zero duration adds nothing,
        // so no "00:00" appears.
        if (recent.outcome == "completed") {
            recent.durationSeconds?.takeIf { it > 0 }?.let { parts.add(formatSeconds(it)) }
        }
        recent.profileLabel?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
        // Provenance goes last, after the profile label; recentProvenanceLine uses the opposite
        // order.
        parts.addAll(provenanceLabels(recent))
        return parts.joinToString(" · ")
    }

    /** Human label for a call `outcome`. */
    fun outcomeLabel(outcome: String): String =
        when (outcome) {
            "completed" -> "Gesprek"
            "missed" -> "Gemist"
            "voicemail" -> "Voicemail"
            "declined" -> "Geweigerd"
            "blocked" -> "Geblokkeerd"
            "failed" -> "Mislukt"
            else -> "Bezig"
        }

    /** Provenance labels exactly as the backend supplied them. */
    fun provenanceLabels(recent: VoiceRecentDto): List<String> = recent.provenance

    /**
     * Ordered dial actions for a typed number: a callable match offers calling and
     * viewing, any other match only viewing, and no match offers saving. No number
     * yields nothing.
     */
    fun dialActions(hasNumber: Boolean, match: VoiceContactDto?): List<String> {
        // Without a number, no actions are offered, even when a match is passed.
        if (!hasNumber) return emptyList()
        // A non-null match that fails canCall still gets "Contact bekijken" but no call action.
        val callable = match != null && canCall(match)
        return when {
            match != null && callable -> listOf("Bel met zenroLor", "Contact bekijken")
            match != null -> listOf("Contact bekijken")
            else -> listOf("Opslaan als contact", "Toevoegen aan bestaand contact")
        }
    }

    /** mm:ss duration for recents. */
    fun formatSeconds(seconds: Int): String =
        String.format("%02d:%02d", seconds / 60, seconds % 60)

    /**
     * Maps a start-call error `code` (backend vocabulary, or an `http_<n>` fallback
     * from the client) to a Dutch message. Unknown codes are appended to a generic
     * message.
     */
    fun startError(code: String?): String =
        when (code) {
            // Null and empty codes share the generic text so the else branch never renders "()".
            null, "" -> "Bellen is niet gelukt."
            "unavailable", "not_configured" -> "zenroLor Voice is nu niet beschikbaar."
            "http_403" -> "Bellen is voor dit contact niet toegestaan."
            "not_found" -> "Dit contact is niet beschikbaar."
            "counterparty_not_zenrolor" -> "Dit contact gebruikt zenroLor Voice nog niet."
            else -> "Bellen is niet gelukt ($code)."
        }

    /**
     * Recents list filtered by a [RECENT_FILTERS] key. `Gemist` and `Voicemail` match
     * on outcome, `Uitgaand` selects outgoing rows and `Inkomend` the rest; any other
     * key keeps everything.
     */
    fun filterRecents(recents: List<VoiceRecentDto>, filter: String): List<VoiceRecentDto> =
        when (filter) {
            "Gemist" -> recents.filter { it.outcome == "missed" }
            "Inkomend" -> recents.filter { it.direction != "outgoing" }
            "Uitgaand" -> recents.filter { it.direction == "outgoing" }
            "Voicemail" -> recents.filter { it.outcome == "voicemail" }
            else -> recents
        }

    /**
     * Short direction/outcome badge for a recents row: voicemail and missed outcomes
     * take precedence, the remaining rows read "Uitgaand"/"Inkomend" by direction.
     */
    fun directionLabel(recent: VoiceRecentDto): String =
        when {
            // Outcome is checked before direction, so an outgoing missed call reads "Gemist".
            recent.outcome == "voicemail" -> "Voicemail"
            recent.outcome == "missed" -> "Gemist"
            recent.direction == "outgoing" -> "Uitgaand"
            else -> "Inkomend"
        }

    /**
     * Trailing provenance line for a recents row: the backend-supplied provenance
     * labels followed by the profile label. An empty result yields an empty string.
     */
    fun recentProvenanceLine(recent: VoiceRecentDto): String =
        (provenanceLabels(recent) + listOfNotNull(recent.profileLabel?.takeIf { it.isNotBlank() }))
            .joinToString(" · ")

    /**
     * The context to pre-select when entering dialer mode. With exactly one context
     * that one is preselected; with none, a non-blank [fallback] is used; with several,
     * nothing is preselected.
     */
    fun defaultContextId(contexts: List<VoiceContextDto>, fallback: String?): String? =
        when {
            // A single context wins over the fallback even when the fallback differs.
            contexts.size == 1 -> contexts.first().contextId
            // The fallback applies only with zero contexts; a blank fallback yields null.
            contexts.isEmpty() -> fallback?.takeIf { it.isNotBlank() }
            else -> null
        }

    /**
     * Whether dialer mode must ask for an explicit context choice — true exactly when
     * several contexts exist.
     */
    fun needsContextChoice(contexts: List<VoiceContextDto>): Boolean = contexts.size > 1

    /** Dial-out entries of an access snapshot, in their given order. */
    fun outgoingAccess(lines: List<VoiceAccessDto>): List<VoiceAccessDto> =
        lines.filter { it.direction == "outgoing" }

    /** Inbound entries of an access snapshot, in their given order. */
    fun incomingAccess(lines: List<VoiceAccessDto>): List<VoiceAccessDto> =
        lines.filter { it.direction == "incoming" }

    /**
     * Section heading for an access [direction] and counterpart [name], e.g.
     * "Jij kunt … bereiken" / "… kan jou bereiken".
     */
    fun accessSectionTitle(direction: String, name: String): String =
        if (direction == "outgoing") "Jij kunt $name bereiken" else "$name kan jou bereiken"

    /**
     * One route line: label, masked value, an "ID Tag" hint and any status other
     * than "active".
     */
    fun accessLine(line: VoiceAccessDto): String =
        buildList {
            // A blank label is replaced by "Route", so every line starts with a non-empty part.
            add(line.label.ifBlank { "Route" })
            line.masked?.takeIf { it.isNotBlank() }?.let(::add)
            if (line.hasIdTag) add("ID Tag")
            // "active" is treated as the default state and left out; only other non-blank statuses
            // are shown.
            if (line.status.isNotBlank() && line.status != "active") add(line.status)
        }.joinToString(" · ")

    /**
     * Whether the save-contact form may submit: a trimmed name of at least two
     * characters plus a non-blank E.164 and profile id.
     */
    fun canSaveContact(name: String, e164: String?, profileId: String?): Boolean =
        name.trim().length >= 2 && !e164.isNullOrBlank() && !profileId.isNullOrBlank()

    /**
     * Dial-out call target: the lookup match when it is callable and the number is not
     * the user's own; otherwise null.
     */
    fun dialCallTarget(match: VoiceContactDto?, isSelf: Boolean): VoiceContactDto? =
        if (isSelf) {
            // Self-numbers are never call targets, even when the match itself is callable.
            null
        } else {
            match?.takeIf { canCall(it) }
        }

    /**
     * The exact backend match of a complete lookup: the single match, or the only
     * entry of the match list. Incomplete lookups yield null.
     */
    fun exactLookupMatch(result: VoiceLookupResponse?): VoiceContactDto? {
        // Incomplete lookups give no match, even when a match is already present.
        if (result == null || !result.complete) return null
        // A list with two or more entries is ambiguous and yields null rather than the first one.
        return result.match ?: result.matches.singleOrNull()
    }

    /**
     * Whether the "Opslaan als contact" affordance may show: only for a complete,
     * unknown, non-self lookup without any match or suggestion.
     */
    fun canOfferUnknownSave(result: VoiceLookupResponse?): Boolean =
        result != null &&
            result.complete &&
            !result.known &&
            !result.isSelf &&
            result.match == null &&
            result.matches.isEmpty() &&
            result.suggestions.isEmpty()

    /**
     * Builds a phone-book string from E.164 plus the digits of the ID tag, without
     * further validation.
     */
    fun saveablePhone(e164: String, idTag: String): String {
        // Non-digits are dropped, so "12-34" becomes "1234" and "+31…,1234" is returned; a tag
        // with no digits returns e164 alone.
        val tag = idTag.filter { it.isDigit() }
        return if (tag.isEmpty()) e164 else "$e164,$tag"
    }
}
