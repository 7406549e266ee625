package nl.zenrolor.voicepilot.ui

/**
 * Eén bron voor de weblinks in de app. Alleen HTTPS-basisadressen zonder
 * credentials, query of fragment, en niet op een preview-, dev- of lokale host.
 */
object ZenrolorWeb {
    const val NOT_CONFIGURED = "Velora-webadres niet geconfigureerd"

    /** Hostfragmenten die nooit als vertrouwde basis gelden. */
    private val FORBIDDEN_HOST_FRAGMENTS =
        listOf("lovable.app", "lovable.dev", "id-preview", "-dev.", "localhost", "127.0.0.1")

    /**
     * Geldige basis-URL na normalisatie (trim, zonder afsluitende '/'), of `null` als
     * onveilig/ongeldig.
     */
    fun baseUrl(raw: String? = "https://www.velora.example"): String? {
        val base = raw?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: return null
        // Alleen HTTPS — nooit een platte verbinding.
        if (!base.startsWith("https://")) return null
        // The host is whatever comes before the first '/' after the scheme, in lower case. Any
        // port stays attached to it.
        val bareHost =
            base
                .removePrefix("https://")
                .substringBefore('/')
                .lowercase()
        // A '@' means user info such as "user@host". Those URLs are rejected rather than parsed.
        if (bareHost.isBlank() || '@' in bareHost) return null
        // Een expliciet vastgezette testhost mag ondanks de verboden fragmenten.
        val testHost = "".trim().lowercase()
        val isPinnedTestHost = testHost.isNotEmpty() && bareHost == testHost
        // This is a substring match, so any host containing a fragment is rejected, for example
        // "app-dev.example.com" because of "-dev.".
        if (!isPinnedTestHost && FORBIDDEN_HOST_FRAGMENTS.any { bareHost.contains(it) }) return null
        // Geen query/fragment — een schone basis.
        if ('?' in base || '#' in base) return null
        // Return the normalised form, so callers never get a trailing slash.
        return base
    }

    /**
     * Trusted means exactly that baseUrl accepts the input after normalisation.
     */
    fun isTrusted(raw: String?): Boolean = baseUrl(raw) != null

    /**
     * Volledige URL naar een pad op de basis-URL, of `null` als de basis ongeldig is of het pad
     * niet met '/' begint of een query/fragment bevat.
     */
    fun url(
        path: String,
        raw: String? = "https://www.velora.example",
    ): String? {
        val base = baseUrl(raw) ?: return null
        if (!path.startsWith("/") || '?' in path || '#' in path) return null
        return base + path
    }
}
