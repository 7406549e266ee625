package nl.zenrolor.voicepilot.ui

/**
 * De gedeelde inhoud, gereedgemaakt voor de UI en voor upload.
 */
data class SharedContent(
    // Type: link, contactgegevens, tekst, afbeelding of niet ondersteund
    val kind: SharedKind,
    // Opgeschoonde, ingekorte tekst voor tonen op het scherm
    val preview: String,
    // Of de preview is ingekort
    val truncated: Boolean,
    // Voor ondersteunde afbeeldingen: de ruwe bytes (anders null)
    val imageBytes: ByteArray? = null,
    // Voor ondersteunde afbeeldingen: opgespoord MIME-type (anders null)
    val imageMime: String? = null,
    // Opgespoorde naam, indien "contactachtig" (anders null)
    val name: String? = null,
    // Opgespoord e-mailadres (anders null)
    val email: String? = null,
    // Opgespoord telefoonnummer (anders null)
    val phone: String? = null,
    // Opgespoord HTTP(S)-adres als deze tekst eruitziet als een link (anders null)
    val url: String? = null,
    // Host (domein) van de url (anders null)
    val host: String? = null,
    // Canonieke HTTPS-vorm van de url, zonder poort (anders null)
    val canonicalUrl: String? = null,
    // Te uploaden inhoud, zoals de afbeeldingsenvelop (anders null)
    val upload: String? = null,
) {
    val isSupported: Boolean get() = kind != SharedKind.Unsupported
}
