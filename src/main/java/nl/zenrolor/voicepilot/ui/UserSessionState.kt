package nl.zenrolor.voicepilot.ui

import kotlinx.coroutines.flow.MutableStateFlow
import nl.zenrolor.voicepilot.ZenrolorApp

/** Process-wide signed-in flag, derived from the current user session;
 *  any failure while reading the session counts as signed out. */
object UserSessionState {
    /**
     * Read once on first access to the object; later changes to the session are seen only after
     * refresh() is called.
     */
    val signedIn = MutableStateFlow(runCatching { ZenrolorApp.userSessions.current() != null }.getOrDefault(false))

    fun refresh() {
        // Same rule as the initial value: an exception while reading the session sets the flag to
        // false.
        signedIn.value = runCatching { ZenrolorApp.userSessions.current() != null }.getOrDefault(false)
    }
}
