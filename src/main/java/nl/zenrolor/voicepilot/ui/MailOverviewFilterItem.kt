/*
 * Renders a horizontally scrollable row of pill-shaped chips, one per MailOverviewModel.Filter
 * entry, as a lazy list item. The chip whose filter equals state.filter is filled and outlined in
 * the primary color, and the others are white with a border-colored outline. Each click goes to a
 * MailOverviewFilterClick bound to the state and that filter, and each label comes from
 * MailOverviewFilterLabel, which also gets the full alias list.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import nl.zenrolor.voicepilot.net.MailOverviewAliasDto

internal class MailOverviewFilterItem(val state: MailOverviewState, val all: List<MailOverviewAliasDto>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (f in MailOverviewModel.Filter.entries) {
                val on = state.filter == f
                Surface(
                    onClick = remember(f) { MailOverviewFilterClick(state, f) },
                    shape = RoundedCornerShape(50),
                    color = if (on) ThemeColors.Primary else Color.White,
                    border = BorderStroke(1.dp, if (on) ThemeColors.Primary else ThemeColors.Border),
                ) {
                    // The trailing parentheses call the label object's composable invoke.
                    MailOverviewFilterLabel(f, all, on)()
                }
            }
        }
    }
}
