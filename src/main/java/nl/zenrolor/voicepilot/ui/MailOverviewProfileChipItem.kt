/*
 * Draws a horizontally scrolling row of profile chips, with a synthetic "all profiles" chip first
 * whose count uses every alias under the All filter. A chip is highlighted when its id matches
 * state.profile. Each chip's click handler is a MailOverviewProfileSelect built from the shared
 * state and that chip. Its label comes from MailOverviewProfileChipLabel, which is built per chip
 * and then invoked.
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

internal class MailOverviewProfileChipItem(
    private val all: List<MailOverviewAliasDto>,
    private val chips: List<MailOverviewModel.ProfileChip>,
    private val state: MailOverviewState,
) {
    @Composable
    fun Content(scope: LazyItemScope) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The leading chip with an empty id stands for "no profile selected".
            val allChip = MailOverviewModel.ProfileChip("", "Alle profielen", MailOverviewModel.count(all, MailOverviewModel.Filter.All))
            // The all chip always comes first, and the given chips follow in list order.
            for (p in listOf(allChip) + chips) {
                // A null profile is compared as "", so with no profile selected the all chip (id
                // "") is the highlighted one. For example, null becomes "", and "" == "" is true.
                val on = (state.profile ?: "") == p.id
                // The handler is keyed on p, so it is rebuilt only when that chip's value changes.
                // It is not rebuilt on every recomposition.
                val onClick = remember(p) { MailOverviewProfileSelect(state, p) }
                // RoundedCornerShape(50) rounds by 50 percent of the height, giving a pill shape.
                // A selected chip gets a 10 percent Primary tint and a Primary border, and the
                // rest get white with the normal border.
                Surface(
                    onClick = onClick,
                    shape = RoundedCornerShape(50),
                    color = if (on) ThemeColors.Primary.copy(alpha = 0.1f) else Color.White,
                    border = BorderStroke(1.dp, if (on) ThemeColors.Primary else ThemeColors.Border),
                ) { MailOverviewProfileChipLabel(p, on)() }
            }
        }
    }
}
