package nl.zenrolor.voicepilot.ui

/** Zet het gekozen filter op de overzichtsstatus. */
internal class MailOverviewFilterClick(
    private val state: MailOverviewState,
    private val filter: MailOverviewModel.Filter,
) : (() -> Unit) {
    /**
     * This only replaces the filter and leaves the query and other state unchanged.
     */
    override fun invoke() {
        state.filter = filter
    }
}
