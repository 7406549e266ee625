package nl.zenrolor.voicepilot.ui

/**
 * Identiteit van de testbuild en de teksten over wat de build moet aantonen
 * en wat nog niet bewezen is.
 */
object VoiceTestIdentity {
    const val TITLE = "Zenrolor Dialer"
    const val STATUS = "COMPILED / DEVICE TEST IN PROGRESS"
    const val ARCHITECTURE = "ADR-040 / App-first zenroLor Voice"
    /** Spoken to whoever answers the test call. */
    const val SPOKEN = "Dit is een testgesprek van zenroLor Voice. Je kunt nu ophangen."
    const val NO_DIALER_ROLE = "Deze testflow vraagt GEEN standaard-telefoonapp en GEEN call screening."

    /**
     * Hard-coded here and independent of the installed package's real version, so keep it in step
     * with the build by hand.
     */
    val versionName: String get() = "0.8.10-test"
    val versionCode: Int get() = 49
    val packageName: String get() = "nl.zenrolor.voicepilot.pinktest"
    /** "pilot" = de pilot-signing. Elke andere waarde kan een bestaande
     *  pilotinstallatie niet updaten. */
    val signingIdentity: String get() = "pilot"

    /**
     * The code parameter lets callers quote another build number; by default it uses versionCode,
     * for example "build 49".
     */
    fun testGoal(code: Int = versionCode): String =
        "Testdoel build $code: open de Dialer, zie je echte zenroLor-relaties, " +
            "kies een contact, bel, de ander rinkelt met naam/context, opnemen, " +
            "two-way audio, mute/luidspreker/toetsen, ophangen, gesprek staat daarna in Recent."

    fun notProven(code: Int = versionCode): String =
        "Nog niet bewezen in build $code: uitgaande origination, rinkelen bij de ontvanger, " +
            "two-way audio, mute/luidspreker/DTMF tijdens het gesprek, " +
            "ophangen aan beide kanten en de Recent-regel erna."

    fun buildLine(version: String = versionName, code: Int = versionCode) = "$version (build $code)"
    /**
     * Example with the defaults: "nl.zenrolor.voicepilot.pinktest · signing: pilot".
     */
    fun identityLine(pkg: String = packageName, signing: String = signingIdentity) = "$pkg · signing: $signing"

    /** Niet-null als deze build niet met de pilot-signing getekend is. */
    fun updateWarning(signing: String = signingIdentity): String? =
        if (signing == "pilot") null
        else "Let op: deze build is met een tijdelijke debug-key getekend en kan een bestaande pilotinstallatie niet updaten."

    /**
     * A getter rather than a stored value, so the text is built again on each read from the
     * current versionCode.
     */
    val TEST_GOAL: String get() = testGoal()

    val NOT_PROVEN: String get() =
        notProven()
}
