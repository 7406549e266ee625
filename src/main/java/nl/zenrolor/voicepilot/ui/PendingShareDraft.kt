package nl.zenrolor.voicepilot.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Een gedeelde draft die klaarstaat voor de UI, als flow: [set] zet een nieuwe draft
 * klaar, [clear] maakt hem weer leeg, en [current] is de alleen-lezen kant voor de UI.
 */
object PendingShareDraft {
    /**
     * A StateFlow keeps only the latest value, so setting a new draft silently replaces one the UI
     * has not consumed yet, and setting an equal draft emits nothing.
     */
    private val state = MutableStateFlow<SharedContent?>(null)

    /** De huidige draft, of `null` als er geen openstaat. */
    val current: StateFlow<SharedContent?> = state

    /** Zet een nieuwe draft klaar (vervangt de vorige). */
    fun set(draft: SharedContent) {
        state.value = draft
    }

    /** Ruimt de draft op. */
    fun clear() {
        state.value = null
    }
}
