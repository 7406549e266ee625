/*
 * Shows the filters that are currently applied as removable chips, with a reset action at the
 * trailing end. Each chip and the reset text read and write the shared MailOverviewState directly,
 * so clearing a chip changes the same fields the rest of the overview reads.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MailOverviewFilterBarItem(
    private val state: MailOverviewState,
) {
    @Composable
    fun Content(scope: LazyItemScope) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The filter chip appears only when a filter other than All is active, and tapping it
            // sets the filter back to All.
            if (state.filter != MailOverviewModel.Filter.All) {
                AppliedChip(state.filter.label) { state.filter = MailOverviewModel.Filter.All }
            }
            // A blank or whitespace-only query shows no chip, and tapping the chip sets q to the
            // empty string.
            if (state.q.isNotBlank()) {
                AppliedChip("Zoek: \"" + state.q + "\"") { state.q = "" }
            }
            // The weighted spacer takes all free width, which pushes the reset text to the far end
            // of the row.
            Spacer(Modifier.weight(1f))
            Text(
                "Wis filters ›",
                color = ThemeColors.Destructive,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable {
                    // The reset clears both criteria at once and also sets filtersOpen to false,
                    // which neither chip does.
                    state.filter = MailOverviewModel.Filter.All
                    state.q = ""
                    state.filtersOpen = false
                },
            )
        }
    }
}
