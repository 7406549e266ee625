/*
 * Lays out one row holding a search field, a button tied to the search term and a refresh button.
 * The field and the button both read and write the shared MailOverviewState.q, so they always show
 * the same term. The refresh button only increments `tick`. Nothing in this row ever sets
 * `refreshing`; the row only reads it to enable or disable that button.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun MailOverviewItem(
    state: MailOverviewState,
    refreshing: MutableState<Boolean>,
    tick: MutableIntState,
) {
    // Zoekveld, knop die de zoekterm beheert en ververs-knop naast elkaar
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Weight 1f lets the field take whatever width the two fixed-height buttons leave. Each
        // keystroke writes straight into state.q.
        OutlinedTextField(
            value = state.q, onValueChange = { state.q = it }, singleLine = true,
            placeholder = { Text("Zoek") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            shape = RoundedCornerShape(ThemeColors.Radius), modifier = Modifier.weight(1f).height(52.dp),
        )
        OutlinedButton(
            onClick = { state.q = "" }, modifier = Modifier.height(40.dp),
            shape = RoundedCornerShape(ThemeColors.Radius), contentPadding = PaddingValues(horizontal = 10.dp),
            border = androidx.compose.foundation.BorderStroke(1.dp, ThemeColors.Border),
        ) {
            // A click always clears q. When q is already empty, the button shows the search icon,
            // and clicking it sets q to "" again, which changes nothing.
            Icon(
                if (state.q.isEmpty()) Icons.Default.Search else Icons.Default.Clear,
                contentDescription = null,
            )
        }
        // Each click adds one to tick, so 3 becomes 4. The button stays disabled while
        // refreshing.value is true, so clicks can't raise tick during that time.
        OutlinedButton(
            onClick = { tick.intValue++ }, enabled = !refreshing.value, modifier = Modifier.height(40.dp),
            shape = RoundedCornerShape(ThemeColors.Radius), contentPadding = PaddingValues(horizontal = 10.dp),
            border = androidx.compose.foundation.BorderStroke(1.dp, ThemeColors.Border),
        ) { Icon(Icons.Default.Refresh, contentDescription = "Ververs") }
    }
}
