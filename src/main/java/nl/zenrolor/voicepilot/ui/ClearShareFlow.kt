/*
 * A no-argument callback that discards the pending share draft whenever invoked.
 */
package nl.zenrolor.voicepilot.ui

internal object ClearShareFlow : () -> Unit {
    override fun invoke() {
        PendingShareDraft.clear()
    }
}
