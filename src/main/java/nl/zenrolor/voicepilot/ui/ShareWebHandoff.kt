package nl.zenrolor.voicepilot.ui

/** Shared content lands on the web contacts page. */
object ShareWebHandoff {
    /**
     * The default base URL is used when no base is passed.
     */
    fun targetUrl(baseUrl: String = "https://www.sharehub.example"): String? = ZenrolorWeb.url("/contacts", baseUrl)
}
