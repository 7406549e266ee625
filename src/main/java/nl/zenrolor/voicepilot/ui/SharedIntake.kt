package nl.zenrolor.voicepilot.ui

import android.util.Base64
import java.util.Locale

/**
 * Parseert "gedeelde" inhoud (een intent van het share-menu) naar een
 * voorbeeldtekst, de categorie, en de tekst voor direct uploaden.
 */
object SharedIntake {
    // Maximale lengte van de preview.
    const val MAX_PREVIEW = 200

    // Maximale lengte van te uploaden tekst.
    const val MAX_UPLOAD = 4096

    // Maximale grootte van een gedeelde afbeelding.
    const val MAX_IMAGE_BYTES = 6 * 1024 * 1024

    // Eerste regel van de upload-envelop voor een afbeelding.
    const val IMAGE_ENVELOPE_PREFIX = "ZENROLOR-IMAGE-v1\n"

    private val CONTROL = Regex("")
    private val WHITESPACE = Regex("")
    private val NUMBERISH = Regex("\\+?[0-9][0-9 ()\\-]{7,}")
    private val EMAILISH = Regex("")

    /** Of gedeelde tekst met dit MIME-type wordt geaccepteerd. */
    fun accepts(mimeType: String?): Boolean {
        val type = mimeType?.trim()?.lowercase(Locale.ROOT) ?: return false
        return type == "text/plain" || type == "text/*" || type == "*/*"
    }

    /** Of een gedeelde afbeelding met dit MIME-type wordt geaccepteerd. */
    fun acceptsImage(mimeType: String?): Boolean {
        val type = mimeType?.trim()?.lowercase(Locale.ROOT) ?: return false
        return type == "image/jpeg" || type == "image/png" || type == "" || type == "image/*"
    }

    /**
     * Herkent het afbeeldingstype aan de eerste bytes.
     * Onbekende of te korte invoer geeft `null` terug.
     */
    fun sniffImageMime(bytes: ByteArray): String? {
        fun Byte.isAscii(c: Char): Boolean = this == c.code.toByte()
        if (bytes.size < 12) return null
        if (bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()) {
            return "image/jpeg"
        }
        if (bytes[0] == 0x89.toByte() && bytes[1].isAscii('P') && bytes[2].isAscii('N') && bytes[3].isAscii('G')) {
            return "image/png"
        }
        if (bytes[0].isAscii('R') && bytes[1].isAscii('I') && bytes[2].isAscii('F') && bytes[3].isAscii('F') &&
            bytes[8].isAscii('W') && bytes[9].isAscii('E') && bytes[10].isAscii('B') && bytes[11].isAscii('P')
        ) {
            return ""
        }
        return null
    }

    /**
     * Maakt van gedeelde afbeeldingsbytes een [SharedContent] met een
     * base64-envelop voor upload. Lege, te grote of onbekende afbeeldingen
     * zijn niet ondersteund.
     */
    fun fromImage(bytes: ByteArray): SharedContent {
        if (bytes.isEmpty() || bytes.size > MAX_IMAGE_BYTES) return unsupported()
        val mime = sniffImageMime(bytes) ?: return unsupported()
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return SharedContent(
            kind = SharedKind.Image,
            preview = "Foto of screenshot (" + mime.removePrefix("image/").uppercase(Locale.ROOT) + ", " +
                bytes.size / 1024 + "",
            truncated = false,
            imageBytes = bytes,
            imageMime = mime,
            upload = IMAGE_ENVELOPE_PREFIX + mime + "\n" + base64,
        )
    }

    /**
     * Parseert gedeelde tekst onder het opgegeven MIME-type.
     * Een link wordt een `Link` met `host` en `canonicalUrl`; overige tekst
     * wordt `ContactLike` als er een e-mailadres of telefoonnummer in staat,
     * anders `Text`.
     */
    fun parse(rawText: String?, mimeType: String = "text/plain"): SharedContent {
        if (!accepts(mimeType)) return unsupported()
        val raw = rawText.orEmpty()
        val cleaned = CONTROL.replace(raw, " ").replace(WHITESPACE, " ").trim()
        if (cleaned.isEmpty()) return unsupported()

        val truncated = cleaned.length > MAX_PREVIEW

        // Tekst zonder spatie of @ die op het patroon past, wordt met
        // https:// ervoor als link geprobeerd.
        val asUrl = if (!cleaned.contains(' ') && '@' !in cleaned &&
            Regex("",
                  RegexOption.IGNORE_CASE).matches(cleaned)
        ) "https://$cleaned" else cleaned

        // Een link krijgt een eigen soort met host en canonieke URL.
        SharedUrl.parse(asUrl)?.let { u ->
            return SharedContent(
                kind = SharedKind.Link,
                preview = u.canonical,
                truncated = false,
                name = null, email = null, phone = null,
                url = asUrl.substringBefore(' '), host = u.host, canonicalUrl = u.canonical,
            )
        }

        val preview = if (truncated) cleaned.take(MAX_PREVIEW) else cleaned
        val email = EMAILISH.find(cleaned)?.value?.lowercase()
        val phone = NUMBERISH.find(cleaned)?.value
            ?.replace(" ", "")?.replace("-", "")?.replace("(", "")?.replace(")", "")

        val kind =
            if (email != null || phone != null) SharedKind.ContactLike else SharedKind.Text

        return SharedContent(
            kind = kind,
            preview = preview,
            truncated = truncated,
            name = guessName(cleaned, email, phone),
            email = email,
            phone = phone,
            url = null,
            host = null,
            canonicalUrl = null,
        )
    }

    // Neemt de tekst vóór het eerste e-mailadres of telefoonnummer als naam,
    // zolang die kort is, niet te veel woorden heeft en geen cijfers of @ bevat.
    private fun guessName(cleaned: String, email: String?, phone: String?): String? {
        val cut = listOfNotNull(
            email?.let { cleaned.indexOf(it, ignoreCase = true) },
            phone?.let { NUMBERISH.find(cleaned)?.range?.first },
        ).filter { it > 0 }.minOrNull() ?: return null
        val head = cleaned.take(cut).trim().trimEnd(*charArrayOf())
        if (head.isEmpty() || head.length > 60 || head.any { it.isDigit() || it == '@' }) return null
        // Houd naamachtige woordenaantallen.
        return if (head.split(*charArrayOf()).size <= 5) head else null
    }

    /**
     * Geeft de opgeschoonde tekst voor upload terug, hoogstens MAX_UPLOAD
     * tekens, of `null` als er niets is om te uploaden.
     */
    fun uploadText(rawText: String?, mimeType: String = "text/plain"): String? {
        if (!accepts(mimeType)) return null
        // Regeleinden gelijktrekken en behouden; andere treffers van CONTROL
        // worden een spatie.
        val cleaned = rawText.orEmpty()
            .replace("\r\n", "\n").replace("\r", "\n")
            .replace(CONTROL) { if (it.value == "\n") "\n" else " " }
            .replace(Regex(""), " ")
            .trim()
        if (cleaned.isEmpty()) return null
        return cleaned.take(MAX_UPLOAD)
    }

    private fun unsupported() = SharedContent(
        kind = SharedKind.Unsupported, preview = "", truncated = false,
        name = null, email = null, phone = null,
        url = null, host = null, canonicalUrl = null, upload = null,
    )

    fun aliasCreateUrl(baseUrl: String?): String? = HomeDestinations.aliasCreateUrl(baseUrl.orEmpty())
}
