/*
 * Draws a profile chip's text as its label, two spaces, then its count, so label "Work" with count
 * 3 shows "Work  3". The text is primary-colored when the chip is selected and muted otherwise.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MailOverviewProfileChipLabel(val chip: MailOverviewModel.ProfileChip, val on: Boolean) {
    @Composable
    operator fun invoke() {
        Text(
            "${chip.label}  ${chip.count}",
            color = if (on) ThemeColors.Primary else ThemeColors.MutedFg,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            fontWeight = FontWeight.Medium,
        )
    }
}
