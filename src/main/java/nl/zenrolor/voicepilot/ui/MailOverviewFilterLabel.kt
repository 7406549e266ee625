/*
 * Renders a filter chip's text as the filter's label followed by the number of entries in `all`
 * that match it. The text is white when `on` is true and the theme foreground colour otherwise.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.zenrolor.voicepilot.net.MailOverviewAliasDto

/** Label van een filter-chip: naam van het filter met het aantal treffers. */
internal class MailOverviewFilterLabel(
    private val filter: MailOverviewModel.Filter,
    private val all: List<MailOverviewAliasDto>,
    private val on: Boolean,
) {
    @Composable
    operator fun invoke() {
        // The count comes from MailOverviewModel.count over the whole list passed in. It is
        // computed again on every composition and is never cached.
        val count = MailOverviewModel.count(all, filter)
        Text(
            "${filter.label} $count",
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            color = if (on) Color.White else ThemeColors.Foreground,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
        )
    }
}
