package nl.zenrolor.voicepilot.ui

import java.time.Instant

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import nl.zenrolor.voicepilot.net.ChannelChoiceDto
import nl.zenrolor.voicepilot.net.EditablePhoneDto
import nl.zenrolor.voicepilot.net.MyContactIdsDto
import nl.zenrolor.voicepilot.net.VoiceContactDto

/**
 * Pure view-model for the contact card: visibility rules ([tiles], [status]),
 * labels ([CHANNEL_LABEL]), ordering ([CHANNEL_ORDER]) and field ops
 * ([updateOp], [deleteOp]).
 */
object ContactCardModel {

    /** Fixed tile order. */
    val CHANNEL_ORDER = listOf(
        "call", "chat", "mail", "kryppy", "website", "address",
        "whatsapp", "deals", "customer_card", "public_page"
    )

    /** Dutch channel labels. */
    val CHANNEL_LABEL = mapOf(
        "call" to "Bellen", "chat" to "Chat", "mail" to "Mail", "kryppy" to "Kryppy",
        "website" to "Website", "address" to "Adres", "whatsapp" to "WhatsApp",
        "deals" to "Deals", "customer_card" to "Klantkaart",
        "public_page" to "Publieke zenroLor-pagina"
    )

    /** Whether the contact is saved, temporary or temporary and past its expiry. */
    enum class Lifecycle { Saved, Temporary, Expired }

    data class Status(val lifecycle: Lifecycle, val connected: String, val connectedLabel: String)

    private val CONNECTED_LABEL = mapOf(
        "not_connected" to "Niet Connected",
        "invite_sent" to "Uitnodiging verstuurd",
        "invite_received" to "Uitnodiging ontvangen",
        "connected" to "Connected",
        "paused" to "Gepauzeerd",
        "disconnected" to "Verbroken"
    )

    /** The two independent statuses of the card: the saved/temporary/expired
     * lifecycle, and the zenroLor connection (derived from the contact kind, invite
     * and status). An unparsable expiry counts as not expired. */
    fun status(c: VoiceContactDto, nowMs: Long = System.currentTimeMillis()): Status {
        /**
         * A missing status is read as active, so a zenroLor contact without a status shows as
         * connected. The status is lower-cased before matching.
         */
        val s = (c.status ?: "active").lowercase()
        val temp = c.temporary
        /**
         * An expiry equal to nowMs is not yet expired; only a strictly earlier instant counts.
         * Instant.parse needs an ISO-8601 instant such as "2030-01-01T00:00:00Z", and anything
         * else falls to false.
         */
        val expired = temp?.expiresAt?.let {
            try {
                Instant.parse(it).toEpochMilli() < nowMs
            } catch (e: Throwable) {
                false
            }
        } ?: false
        val lifecycle = when {
            // Any temporary block, even one without an expiry, makes the contact temporary rather
            // than saved.
            temp == null -> Lifecycle.Saved
            expired -> Lifecycle.Expired
            else -> Lifecycle.Temporary
        }
        val connected = when {
            // For a zenroLor contact the status alone decides the connection, and any status other
            // than active or paused, including an unknown one, counts as disconnected. The pending
            // invite is checked only for non-zenroLor contacts.
            c.isZenrolor -> when (s) {
                "active" -> "connected"
                "paused" -> "paused"
                else -> "disconnected"
            }
            c.invitePending -> "invite_sent"
            // A revoked non-zenroLor contact reads as disconnected; every other status falls through
            // to not_connected.
            s == "revoked" -> "disconnected"
            else -> "not_connected"
        }
        /**
         * getValue cannot throw here, because every branch above yields a key that CONNECTED_LABEL
         * holds.
         */
        return Status(lifecycle, connected, CONNECTED_LABEL.getValue(connected))
    }

    /** The lifecycle's own Dutch label (Actief / Tijdelijk / Verlopen). */
    fun lifecycleLabel(l: Lifecycle): String = when (l) {
        Lifecycle.Saved -> "Actief"
        Lifecycle.Temporary -> "Tijdelijk"
        Lifecycle.Expired -> "Verlopen"
    }

    /** A contact of type "zakelijk" is a business. */
    fun isBusiness(c: VoiceContactDto): Boolean = c.contactType == "zakelijk"

    /** "Bedrijf" for zakelijk, "Persoon" for anything else. */
    fun typeLabel(c: VoiceContactDto): String = if (isBusiness(c)) "Bedrijf" else "Persoon"

    /** Semantic tone for a zenroLor connection status: "Verbroken" is destructive,
     * not merely a generic neutral status. */
    fun connectionTone(connected: String): String = when (connected) {
        "connected" -> "success"
        "invite_sent", "invite_received", "paused" -> "warning"
        "disconnected" -> "destructive"
        else -> "neutral"
    }

    /** Allowed channel tiles in the fixed order. */
    fun tiles(c: VoiceContactDto): List<String> =
        CHANNEL_ORDER.filter {
            // The chat tile is hidden only when the actions say chat is available and the channel
            // map does not enable it; with no actions at all, chat is always shown.
            when (it) {
                "chat" -> c.channelActions?.chatAvailable != true || c.channels["chat"] == true
                "call" -> c.channels["call"] == true && (callChoices(c).isNotEmpty() || c.channelActions?.callTel != null)
                else -> c.channels[it] == true
            }
        }

    /** The tiles with a virtual "id" tile placed directly after "call" when the
     * profile has a call id and the call tile is shown. */
    fun tilesWithId(c: VoiceContactDto, profileHasCallId: Boolean): List<String> {
        val base = tiles(c)
        // Without a shown call tile there is nothing to place "id" after, so the base list is
        // returned unchanged.
        if (!profileHasCallId || !base.contains("call")) return base
        // Only "call" is expanded, so exactly one "id" tile is inserted and the order of every
        // other tile is kept.
        return base.flatMap { if (it == "call") listOf("call", "id") else listOf(it) }
    }

    /** Profile label plus an optional trimmed name. */
    fun profileWithName(label: String, name: String?): String =
        name?.takeIf { it.isNotBlank() }?.let { "$label - ${it.trim()}" } ?: label

    /**
     * The "Mijn id" facts rows:
     *  - outgoing number = its display form, else the E.164;
     *  - protected = an id_tag exists AND the outgoing number is the one the call id
     *    reveals (outgoing_e164 == call_id_e164); the tag shown is then the id_tag,
     *    otherwise the reserved tag;
     *  - mail alias and whether it is enabled;
     *  - the call id share state.
     */
    fun idRows(d: MyContactIdsDto?): IdRows {
        // Without ids every row is empty and both flags are false.
        d ?: return IdRows(null, false, null, null, false, null)
        // Protection needs both numbers present and equal; two null numbers would also compare
        // equal, so the outgoing null check keeps a contact without any number from counting as
        // protected.
        val protected = d.idTag != null && d.outgoingE164 != null && d.outgoingE164 == d.callIdE164
        return IdRows(
            outgoing = d.outgoingDisplay ?: d.outgoingE164,
            protectedCall = protected,
            tag = if (protected) d.idTag else d.reservedTag,
            mail = d.mailAlias,
            mailEnabled = d.mailAliasEnabled,
            share = d.callIdShare
        )
    }

    data class IdRows(
        val outgoing: String?,
        val protectedCall: Boolean,
        val tag: String?,
        val mail: String?,
        val mailEnabled: Boolean,
        val share: String?
    )

    // ---- Call folds ----------------------------------------------------------

    /** The call choices of the contact; empty when `channel_choices` is absent. */
    fun callChoices(c: VoiceContactDto): List<ChannelChoiceDto> =
        c.channelChoices?.call.orEmpty()

    /** The count badge beside the Bellen-fold label ("2 nummers"). */
    fun numberCountLabel(n: Int): String = "$n " + if (n == 1) "nummer" else "nummers"

    // ---- Identity line + avatar ----------------------------------------------

    /** The profile label, else the non-blank relationship label, else the
     * organisation domain, else "Contact". */
    fun profileLine(c: VoiceContactDto): String =
        c.profileLabel
            ?: c.relationshipLabel?.takeIf { it.isNotBlank() }
            ?: c.organisationDomain
            ?: "Contact"

    /** Avatar initials: the upper-cased first letters of up to two words; "?" when
     * there are none. */
    fun initials(name: String): String =
        name.split(" ")
            .filter { it.isNotBlank() }
            .take(2)
            .joinToString("") { it.first().toString().uppercase() }
            .ifEmpty { "?" }

    // ---- Editable phone fields (Bewerk) ----------------------------------------

    /** Phone labels offered for a field. */
    val PHONE_LABELS = listOf("mobiel" to "Mobiel", "thuis" to "Thuis", "werk" to "Werk", "overig" to "Overig")

    /** The first field whose digits equal the digits of [phone]. */
    fun matchPhone(list: List<EditablePhoneDto>, phone: String): EditablePhoneDto? {
        val d = phone.filter(Char::isDigit)
        // Only digits are compared, so "+31 6-12" and "31612" match; two phones without any digits
        // both reduce to "" and match each other.
        return list.firstOrNull { it.value.filter(Char::isDigit) == d }
    }

    /** A non-blank value saves. The id tag may be empty; a non-empty id tag must be
     * at least three characters long. */
    fun canSavePhone(value: String, idTag: String): Boolean =
        value.isNotBlank() && (idTag.isEmpty() || idTag.length >= 3)

    /** The `update` op for one phone field. The value and description are trimmed;
     * an empty description or id tag is sent as null. */
    fun updateOp(e: EditablePhoneDto, value: String, label: String, description: String, idTag: String): JsonObject = buildJsonObject {
        put("op", "update")
        put("field_id", e.fieldId)
        // The revision is sent back with each op, which matches the "stale_contact" error for a
        // field that was changed elsewhere.
        put("revision", e.revision)
        put("value", value.trim())
        put("label", label)
        // The description is trimmed before the empty check, so a blank description is sent as
        // JSON null. The id tag is not trimmed, and only an exactly empty tag becomes null.
        put("description", description.trim().ifEmpty { null }.toJsonElement())
        put("id_tag", idTag.ifEmpty { null }.toJsonElement())
    }

    /** The `delete` op for one phone field. */
    fun deleteOp(e: EditablePhoneDto): JsonObject = buildJsonObject {
        put("op", "delete")
        put("field_id", e.fieldId)
        put("revision", e.revision)
    }

    /** Dutch copy for a save error code. */
    fun saveErrorCopy(code: String?): String = when (code) {
        "duplicate_value" -> "Deze waarde staat al bij dit contact."
        "stale_contact" -> "Dit contact is elders gewijzigd. Laad opnieuw en probeer het nog eens."
        "register_locked" -> "Dit contact komt uit het zenroLor-register. Alleen de weergavenaam en de omschrijving zijn aanpasbaar."
        "not_found" -> "Dit contact bestaat niet (meer) in jouw adresboek."
        "unauthenticated" -> "Je sessie is verlopen. Log opnieuw in."
        "invalid_value" -> "Controleer de ingevulde gegevens."
        else -> "Opslaan is niet gelukt."
    }

    /**
     * A null string becomes JSON null, so the key is always written rather than left out.
     */
    private fun String?.toJsonElement(): JsonElement =
        this?.let { JsonPrimitive(it) } ?: JsonNull
}
