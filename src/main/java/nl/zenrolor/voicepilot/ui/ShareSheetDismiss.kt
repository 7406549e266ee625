package nl.zenrolor.voicepilot.ui

/**
 * Dismiss policy used by the share receiver's bottom sheet: a drag never
 * closes it, and no state change towards hidden is confirmed.
 */
object ShareSheetDismiss {
    /**
     * Returning false for a hidden target keeps the sheet open on every state change.
     */
    fun confirmValueChange(targetIsHidden: Boolean): Boolean = !targetIsHidden
    fun allows(reason: SheetCloseReason): Boolean = reason != SheetCloseReason.Drag
    /**
     * The draft is cleared exactly when the close is allowed, so a drag keeps it.
     */
    fun clearsDraft(reason: SheetCloseReason): Boolean = allows(reason)
}
