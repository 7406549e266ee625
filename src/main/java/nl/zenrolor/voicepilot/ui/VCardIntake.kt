package nl.zenrolor.voicepilot.ui

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * Intake voor gedeelde vCard-contactkaartjes. Begrensd in grootte ([MAX_READ_BYTES]), aantal kaartjes
 * ([MAX_CARDS]) en MIME-types ([MIME_TYPES]); alleen N, FN, ORG, TEL en EMAIL worden gelezen.
 */
object VCardIntake {

    const val MAX_READ_BYTES = 512 * 1024
    const val MAX_CARDS = 20

    /** Geaccepteerde vCard-MIME-types. */
    val MIME_TYPES: Set<String> = setOf(
        "text/vcard",
        "text/x-vcard",
        "text/directory",
        "text/x-vcalendar-contact",
    )

    fun accepts(mimeType: String?): Boolean {
        if (mimeType == null) return false
        val base = mimeType.substringBefore(';').trim().lowercase()
        return base in MIME_TYPES
    }

    /**
     * Decodeert de bytes per regel met het gedeclareerde CHARSET (standaard UTF-8). Geeft null bij een
     * te groot bestand of een onbekend CHARSET.
     */
    fun decodeBytes(bytes: ByteArray): String? {
        if (bytes.size > MAX_READ_BYTES) return null
        return runCatching {
            val text = String(bytes, Charsets.ISO_8859_1)
            // Het CHARSET van de laatste kop-regel geldt ook voor de vervolgregels.
            var charset = Charsets.UTF_8
            // CRLF is één regeleinde: zo valt er geen lege regel tussen een kop-regel en zijn
            // vervolgregel.
            text.split("\r\n", "\r", "\n")
                .joinToString("\n") { line ->
                    // CHARSET alleen opnieuw bepalen voor kop-regels (niet voor vervolgregels).
                    val isCont = line.startsWith(" ") || line.startsWith("\t")
                    if (!isCont) {
                        charset = Regex("""(?:^|;)CHARSET=([^;:]+)""", RegexOption.IGNORE_CASE)
                            .find(line.substringBefore(':'))?.groupValues?.get(1)
                            ?.let { Charset.forName(it.trim('"', ' ')) }
                            ?: Charsets.UTF_8
                    }
                    // Quoted-printable regels ongemoeid laten; de parser decodeert ze zelf.
                    if (line.substringBefore(':').contains("QUOTED-PRINTABLE", true)) line
                    else String(line.toByteArray(Charsets.ISO_8859_1), charset)
                }
        }.getOrNull()
    }

    /** Eén gefilterd contact uit het bestand. */
    data class Card(
        val name: String?,
        val org: String?,
        val phones: List<String>,
        val emails: List<String>,
    )

    /** Voegt gevouwen regels samen (vervolgregels en quoted-printable soft line breaks); lege regels vallen weg. */
    internal fun unfold(raw: String): List<String> {
        val text = raw.replace("\r\n", "\n").replace('\r', '\n')
        val out = ArrayList<String>()
        for (line in text.split('\n')) {
            val last = out.lastOrNull()
            if ((line.startsWith(" ") || line.startsWith("\t")) && last != null) {
                out[out.size - 1] = last + line.substring(1)
            } else if (last != null && last.endsWith("=") && last.contains("QUOTED-PRINTABLE", true)) {
                out[out.size - 1] = last.dropLast(1) + line
            } else {
                out.add(line)
            }
        }
        return out.filter { it.isNotBlank() }
    }

    /** Decodeert een quoted-printable waarde met het opgegeven charset (standaard of bij onbekend: UTF-8). */
    internal fun decodeQp(value: String, charset: String?): String {
        val bytes = ByteArrayOutputStream()
        var i = 0
        while (i < value.length) {
            val c = value[i]
            if (c == '=' && i + 2 < value.length) {
                val hex = value.substring(i + 1, minOf(i + 3, value.length))
                val b = hex.toIntOrNull(16)
                if (hex.length == 2 && b != null) {
                    bytes.write(b)
                    i += 3
                    continue
                }
            }
            bytes.write(c.toString().toByteArray(Charsets.UTF_8))
            i++
        }
        val cs = runCatching { Charset.forName(charset ?: "UTF-8") }.getOrDefault(Charsets.UTF_8)
        return String(bytes.toByteArray(), cs)
    }

    internal fun unescape(v: String) =
        v.replace("", " ").replace("", " ").replace("\\,", ",").replace("\\;", ";").replace("\\:", ":").replace("\\\\", "\\")

    /**
     * Parseert een (multi-)vCard-bestand naar [Card]s. Alleen N, FN, ORG, TEL en EMAIL worden gelezen;
     * overige regels worden genegeerd.
     */
    fun parse(raw: String): List<Card> {
        val cards = ArrayList<Card>()
        var inCard = false
        var fn: String? = null
        var n: String? = null
        var org: String? = null
        val phones = ArrayList<String>(); val emails = ArrayList<String>()

        for (line in unfold(raw)) {
            // Kop en waarde splitsen op de eerste ':'.
            val colon = line.indexOf(':')
            if (colon <= 0) continue
            val head = line.substring(0, colon)
            var value = line.substring(colon + 1)
            val headParts = head.split(';')
            val prop = headParts[0].substringAfterLast('.').uppercase()
            val params = headParts.drop(1).map { it.uppercase() }

            when {
                prop == "BEGIN" && value.trim().equals("VCARD", true) -> {
                    inCard = true; fn = null; n = null; org = null; phones.clear(); emails.clear()
                }
                prop == "END" && value.trim().equals("VCARD", true) -> {
                    if (inCard) {
                        val naam = fn?.takeIf { it.isNotBlank() } ?: n?.let { nameFromN(it) }
                        if (naam != null || org != null || phones.isNotEmpty() || emails.isNotEmpty()) {
                            cards += Card(
                                naam?.take(120), org?.take(120),
                                phones.distinct().take(10), emails.distinct().take(10),
                            )
                        }
                        if (cards.size > MAX_CARDS) break
                    }
                    inCard = false
                }
                inCard -> {
                    val qp = params.any { it == "QUOTED-PRINTABLE" || it == "ENCODING=QUOTED-PRINTABLE" }
                    if (qp) value = decodeQp(value, params.firstOrNull { it.startsWith("CHARSET=") }?.substringAfter('='))
                    when (prop) {
                        "N" -> n = value
                        "FN" -> fn = unescape(value).trim()
                        "ORG" -> org = unescape(value.split(Regex("""(?<!\\);""")).firstOrNull().orEmpty()).trim().takeIf { it.isNotEmpty() }
                        "TEL" -> value.removePrefix("").trim().replace(Regex("""[^0-9+]"""), "")
                            .takeIf { it.count { c -> c.isDigit() } in 6..15 }?.let { phones += it }
                        "EMAIL" -> value.trim().lowercase().takeIf { it.matches(Regex("")) }
                            ?.let { emails += it }
                    }
                }
            }
        }
        return cards
    }

    /** Vorm een nette weergavenaam uit N-velden `Achternaam;Voornaam;Aanvulling;Aanspraak;Achtervoegsel`. */
    private fun nameFromN(n: String): String? {
        val p = n.split(Regex("""(?<!\\);""")).map { unescape(it).trim() }
        return listOf(p.getOrNull(3), p.getOrNull(1), p.getOrNull(2), p.getOrNull(0), p.getOrNull(4))
            .filterNotNull().filter { it.isNotEmpty() }.joinToString(" ").takeIf { it.isNotEmpty() }
    }

    /** Escapet de vCard-speciale tekens `\`, `,` en `;`. */
    private fun esc(v: String) = v.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;")

    /** Zet de kaartjes terug om naar vCard-tekst van hoogstens 4096 bytes; null als er niets overblijft. */
    fun uploadText(cards: List<Card>): String? {
        val sb = StringBuilder()
        for (c in cards) {
            val card = buildString {
                append("BEGIN:VCARD\nVERSION:3.0\n")
                c.name?.let { append("").append(esc(it)).append('\n') }
                c.org?.let { append("ORG:").append(esc(it)).append('\n') }
                c.phones.forEach { append("").append(it).append('\n') }
                c.emails.forEach { append("EMAIL:").append(it).append('\n') }
                append("END:VCARD\n")
            }
            if ((sb.toString() + card).toByteArray(Charsets.UTF_8).size > 4096) break
            sb.append(card)
        }
        return sb.toString().trim().takeIf { it.isNotEmpty() }
    }

    /** Bouwt de [SharedContent] uit de geparste kaartjes. */
    fun toShared(all: List<Card>): SharedContent {
        val cards = all.take(MAX_CARDS)
        val upload = uploadText(cards)
        if (cards.isEmpty() || upload == null) {
            return SharedContent(SharedKind.Unsupported, "", truncated = false)
        }
        val eerste = cards.first()
        val top = cards.take(3).joinToString(", ") {
            it.name ?: it.org ?: it.phones.firstOrNull() ?: it.emails.first()
        }
        val voorbeeld = if (cards.size == 1) "Contactkaart: $top" else "${cards.size} contactkaarten: $top${if (cards.size > 3) "" else ""}"
        return SharedContent(
            kind = SharedKind.ContactLike,
            preview = voorbeeld.take(SharedIntake.MAX_PREVIEW),
            // Er is meer dan meegaat: het bestand gaat boven de cap, of de upload bevat minder kaartjes
            // dan er geparst zijn.
            truncated = all.size > MAX_CARDS || Regex("""BEGIN:VCARD""").findAll(upload).count() < cards.size,
            upload = upload,
            name = eerste.name ?: eerste.org,
            email = eerste.emails.firstOrNull(),
            phone = eerste.phones.firstOrNull(),
        )
    }
}
