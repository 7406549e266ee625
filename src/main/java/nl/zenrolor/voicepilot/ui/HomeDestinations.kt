package nl.zenrolor.voicepilot.ui

/** Pure data + routing for the external-calling home. */
object HomeDestinations {
    /** Card order on the home screen. */
    val cards: List<HomeAction> = listOf(
        HomeAction.Bellen,
        HomeAction.ContactInput,
        HomeAction.TemporaryCall,
        HomeAction.Mailen,
        HomeAction.Chatten,
        HomeAction.Kryppy,
        HomeAction.Klantkaart,
        HomeAction.Meer,
    )

    /**
     * A null webPath is the only native marker, so giving Bellen a path would move it to the
     * browser.
     */
    fun isNative(action: HomeAction): Boolean = action.webPath == null

    /**
     * Returns null exactly when isNative is true, so callers can branch on the result instead.
     */
    fun url(action: HomeAction, baseUrl: String): String? =
        action.webPath?.let { ZenrolorWeb.url(it, baseUrl) }

    /** Web path that serves as the entry for creating an alias. */
    const val ALIAS_CREATE_PATH = "/contacts"

    /**
     * Alias creation enters through /contacts, not through the /aliases path that Mailen opens.
     */
    fun aliasCreateUrl(baseUrl: String): String? = ZenrolorWeb.url(ALIAS_CREATE_PATH, baseUrl)
}
