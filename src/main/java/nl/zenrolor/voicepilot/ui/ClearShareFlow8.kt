package nl.zenrolor.voicepilot.ui

/**
 * Stateless callback that discards the pending share draft, like ClearShareFlow2.
 */
internal object ClearShareFlow8 : () -> Unit {
    override fun invoke() {
        PendingShareDraft.clear()
    }
}
