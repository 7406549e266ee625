package nl.zenrolor.voicepilot.ui

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Pure logica voor het opstellen van een e-mail. */
object MailComposeModel {
    /** Waar zodra minstens één veld niet leeg is. */
    fun hasChanges(
        to: String,
        cc: String,
        bcc: String,
        subject: String,
        body: String,
    ): Boolean = listOf(to, cc, bcc, subject, body).any { it.isNotBlank() }

    /** Verzenden kan alleen ingelogd, met actieve status, een adres met '@' en onderwerp en tekst. */
    fun canSend(
        loginEnabled: Boolean,
        signedIn: Boolean,
        status: String,
        to: String,
        subject: String,
        body: String,
    ): Boolean = loginEnabled && signedIn && status == "active" && '@' in to && subject.isNotBlank() && body.isNotBlank()

    /** JSON voor opslaan of verzenden; het concept-id gaat mee als `draft_id` (verzenden) of `id`. */
    fun payload(
        aliasId: String,
        draftId: String?,
        to: String,
        cc: String,
        bcc: String,
        subject: String,
        body: String,
        send: Boolean,
    ): JsonObject =
        JsonObject(
            buildMap {
                // Every field is always sent, even when it is empty, so the receiver gets empty
                // strings and never missing keys.
                put("alias_id", JsonPrimitive(aliasId))
                put("to_address", JsonPrimitive(to))
                put("cc_address", JsonPrimitive(cc))
                put("bcc_address", JsonPrimitive(bcc))
                put("subject", JsonPrimitive(subject))
                put("body_text", JsonPrimitive(body))
                // When sending, the draft id goes under "draft_id". When saving, it goes under
                // "id". With no draft id, neither key is present.
                if (draftId != null) put(if (send) "draft_id" else "id", JsonPrimitive(draftId))
            },
        )
}
