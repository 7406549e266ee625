package nl.zenrolor.voicepilot.ui

import android.content.pm.ApplicationInfo
import nl.zenrolor.voicepilot.ZenrolorApp

/** Toegangscontrole voor diagnostische tools. */
object PilotTools {
    const val SETTINGS_PATH = "/voice-lab/setup"

    val enabled: Boolean
        get() = visible(
            ZenrolorApp.instance.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0,
            VoiceTestIdentity.versionName,
        )

    /**
     * Voice Lab is debug-first. Een release mag alleen met het expliciete `-pilot` of `-test`
     * suffix zichtbaar zijn.
     */
    fun visible(debuggable: Boolean, versionName: String): Boolean {
        val name = versionName.trim()
        // Debug builds always pass; releases only with a version ending in "-pilot" or "-test",
        // checked after trimming whitespace.
        return debuggable || name.endsWith("-pilot") || name.endsWith("-test")
    }

    fun settingsUrl(baseUrl: String? = "https://www.pilot-site.example"): String? =
        ZenrolorWeb.url(SETTINGS_PATH, baseUrl)
}
