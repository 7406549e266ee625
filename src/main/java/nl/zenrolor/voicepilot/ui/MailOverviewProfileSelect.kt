/*
 * Click handler that selects the chip's profile, storing null instead when the id is empty.
 */
package nl.zenrolor.voicepilot.ui

internal class MailOverviewProfileSelect(val state: MailOverviewState, val chip: MailOverviewModel.ProfileChip) :
    (() -> Unit) {
    override fun invoke() {
        val id = chip.id
        state.profile = if (id.isEmpty()) null else id
    }
}
