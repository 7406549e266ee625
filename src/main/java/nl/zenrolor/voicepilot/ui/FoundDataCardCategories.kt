/*
 * Draws each category of a business suggestion as a small pill label, with primary-coloured text
 * on a soft primary background and a faint primary border.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import nl.zenrolor.voicepilot.net.BusinessSuggestionDto

@Composable
internal fun FlowRowScope.FoundDataCardCategories(dto: BusinessSuggestionDto) {
    // An empty list draws nothing, and RoundedCornerShape(50) is a percentage, so each pill has
    // fully rounded ends.
    dto.categories.forEach { category ->
        Text(
            category,
            modifier = Modifier
                .background(ThemeColors.PrimarySoft, RoundedCornerShape(50))
                .border(1.dp, ThemeColors.Primary.copy(alpha = 0.4f), RoundedCornerShape(50))
                .padding(horizontal = 8.dp, vertical = 2.dp),
            color = ThemeColors.Primary,
            fontSize = 11.sp,
        )
    }
}
