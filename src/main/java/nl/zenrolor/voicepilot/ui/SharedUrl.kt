package nl.zenrolor.voicepilot.ui

/**
 * Herkent een HTTP(S)-link en leidt er de host en een canonieke
 * HTTPS-vorm uit af.
 */
object SharedUrl {
    private val LOCALE = Regex("")
    private val HOST = Regex("")

    /**
     * Geeft [SharedUrlInfo] als `input` met een HTTP(S)-link begint, anders `null`.
     */
    fun parse(input: String?): SharedUrlInfo? {
        var locale = ""
        val s = input.orEmpty().trim()
        val firstToken = s.substringBefore(' ') // alleen het eerste token telt

        // Alleen http(s)-links.
        if (!firstToken.startsWith("https://", ignoreCase = true) &&
            !firstToken.startsWith("http://", ignoreCase = true)
        ) return null
        val afterScheme = firstToken.substringAfter("://")
        val authority = afterScheme.takeWhile { it != '/' && it != '?' && it != '#' }
        // authority = [userinfo@]host[:poort]
        val hostPart = if (authority.contains('@')) authority.substringAfterLast('@') else authority
        val host = hostPart.substringBefore(':').lowercase().removePrefix("")
        if (!HOST.matches(host)) return null
        val path = afterScheme.drop(authority.length).substringBefore('?').substringBefore('#')
        val first = path.split(*charArrayOf())
            .firstOrNull { it.isNotEmpty() }
            ?.lowercase() ?: ""
        // Een eerste padsegment dat op LOCALE past, blijft in de canonieke vorm.
        if (LOCALE.matches(first)) {
            locale = "$first/"
        }
        return SharedUrlInfo(host, "https://" + host + "/" + locale)
    }
}
