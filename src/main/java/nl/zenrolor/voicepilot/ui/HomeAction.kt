package nl.zenrolor.voicepilot.ui

/** A destination on the native external-calling home. */
enum class HomeAction(
    val title: String,
    val subtitle: String,
    /** Relative web path the action opens, or null for native-calling functions. */
    val webPath: String?,
) {
    // Native calling (not part of the web app).
    Bellen("Bellen", "Toetsenblok, contacten en recente gesprekken op dit toestel", null),
    // Opens the existing web contact-import form.
    ContactInput("Contact toevoegen", "Plakken, afbeelding, QR en contactbestand in het bestaande webformulier", "/contact-import"),
    // Full temporary/disposable online communication remains browser-backed.
    TemporaryCall("Tijdelijke zenroLor-call", "Open de bestaande zenroLor-flow voor een tijdelijk belverzoek", "/dial"),

    // Placeholders: no native implementation, open the web app.
    Mailen("Mailen", "Nog niet native — opent zenroLor Mail in de browser", "/aliases"),
    /**
     * The remaining placeholders have no native screen, so each carries a non-null webPath and
     * routing sends it to the browser.
     */
    Chatten("Chatten", "Nog niet native — opent zenroLor Chat in de browser", "/chat"),
    Kryppy("Kryppy", "Nog niet native — opent betalen en betaalverzoeken in de browser", "/payments"),
    Klantkaart("Klantkaart", "Nog niet native — opent je zenroLor-klantkaarten in de browser", "/cards"),
    /**
     * Meer also has a webPath, so it routes to the web app like the placeholders do.
     */
    Meer("Meer en instellingen", "Profielen, nummers en voorkeuren in de zenroLor-webapp", "/settings"),
}
