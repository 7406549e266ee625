/*
 * Compose parts of the on-device phone screen: the title and pilot action for the top bar, the tab
 * bar items, and the recents, contacts and keypad tab bodies. None of them holds state. Each takes
 * its data and callbacks from the caller, so permission requests, dialing and line choice stay
 * with the caller. Until access is granted, recents and contacts show a permission prompt with an
 * allow button instead of their content. The keypad builds its grid from KEYS and checks the
 * digits with DialInput before enabling the call button.
 */
package nl.zenrolor.voicepilot.ui

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.zenrolor.voicepilot.phone.CallableLine
import nl.zenrolor.voicepilot.phone.ContactsRepository
import nl.zenrolor.voicepilot.phone.DialInput
import nl.zenrolor.voicepilot.phone.LineDisplayFormatter
import nl.zenrolor.voicepilot.phone.LocalContact
import nl.zenrolor.voicepilot.phone.OutgoingLineMemo
import nl.zenrolor.voicepilot.phone.RecentCall
import nl.zenrolor.voicepilot.phone.RecentCallFormatter

// Onderdelen van PhoneHome (MainActivity.kt): titel, acties, tabbalk en de drie toestel-tabs.

@Composable
internal fun phoneHomeTitle(tab: PhoneTab) {
    // The home tab shows the product name; every other tab shows its own label.
    Text(if (tab == PhoneTab.HOME) "zenroLor" else tab.label)
}

@Composable
internal fun RowScope.phoneHomeActions(context: Context) {
    // The pilot screen is reachable from here only where PilotTools allows it.
    if (PilotTools.enabled) {
        IconButton(onClick = StartPilotActivity(context)) {
            Icon(Icons.Filled.Science, contentDescription = "Pilot")
        }
    }
}

@Composable
internal fun RowScope.phoneHomeNavigationItems(tab: PhoneTab, onSelect: (PhoneTab) -> Unit) {
    // One item per PhoneTab entry, in declaration order; the item equal to tab is the selected
    // one.
    PhoneTab.entries.forEach { item ->
        NavigationBarItem(
            selected = item == tab,
            onClick = { onSelect(item) },
            icon = {
                val icon = when (item) {
                    // The when has no else, so adding a PhoneTab entry will not compile until it
                    // gets an icon here.
                    PhoneTab.HOME -> Icons.Filled.Home
                    PhoneTab.RECENTS -> Icons.Filled.History
                    PhoneTab.CONTACTS -> Icons.Filled.Contacts
                    PhoneTab.KEYPAD -> Icons.Filled.Dialpad
                }
                Icon(icon, contentDescription = null)
            },
            label = { Text(item.label) },
        )
    }
}

/** Zoekt in de contacten-provider (ook buiten de al geladen lijst). */
internal fun phoneHomeContactSearch(context: Context, query: String): List<LocalContact> =
    ContactsRepository.searchProvider(context, query)

@Composable
private fun PermissionAsk(text: String, onAllow: () -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text, style = MaterialTheme.typography.bodyMedium)
        Button(onClick = onAllow) { Text("Toestaan") }
    }
}

@Composable
internal fun RecentsScreen(
    entries: List<RecentCall>,
    hasPermission: Boolean,
    nowMs: Long,
    lineLabels: Map<String, String>,
    outgoingLineMemory: OutgoingLineMemo?,
    onAllow: () -> Unit,
    onDial: (String) -> Unit,
) {
    // Returning this Unit call ends the composable early: without permission only the prompt is
    // shown.
    if (!hasPermission) return PermissionAsk("Geef toegang tot de gesprekslijst om recente gesprekken te zien.", onAllow)
    // With access but no entries, a plain message replaces the list.
    if (entries.isEmpty()) return Text("Geen recente gesprekken.", Modifier.padding(16.dp))
    LazyColumn(Modifier.fillMaxSize()) {
        // The key is the call id, which must be unique among entries for the lazy list. Null parts
        // of the detail are dropped before joining: with parts a, b, null and d, the detail reads
        // "a · b · d".
        items(entries, key = { it.id }) { call ->
            val detail = listOfNotNull(
                RecentCallFormatter.directionLabel(call.direction),
                RecentCallFormatter.relativeTime(call.timestampMillis, nowMs),
                RecentCallFormatter.duration(call.durationSeconds),
                RecentCallFormatter.lineLabel(call, lineLabels, outgoingLineMemory),
            ).joinToString(" · ")
            // The title falls back from a non-blank cached name, to the number, to a fixed
            // unknown-number text.
            ListItem(
                headlineContent = { Text(call.cachedName?.takeIf { it.isNotBlank() } ?: call.number ?: "Onbekend nummer") },
                supportingContent = { Text(detail) },
                trailingContent = {
                    // A withheld number cannot be called back.
                    call.number?.takeIf { it.isNotBlank() }?.let { number ->
                        IconButton(onClick = { onDial(number) }) { Icon(Icons.Filled.Call, contentDescription = "Bellen") }
                    }
                },
            )
            HorizontalDivider()
        }
    }
}

@Composable
internal fun ContactsScreen(
    entries: List<LocalContact>,
    query: String,
    hasPermission: Boolean,
    onQueryChange: (String) -> Unit,
    onAllow: () -> Unit,
    onDial: (String) -> Unit,
    onCreateAlias: () -> Unit,
) {
    // The same early return as in recents: without contact access, neither the search field nor
    // the list is shown.
    if (!hasPermission) return PermissionAsk("Geef toegang tot je contacten om ze hier te zien.", onAllow)
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            label = { Text("Zoek naam of nummer") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // The alias button stays visible even when the search finds nothing.
        TextButton(onClick = onCreateAlias, modifier = Modifier.padding(horizontal = 8.dp)) { Text("Alias aanmaken") }
        // The empty message is shown above the still-present empty list, not in place of it.
        if (entries.isEmpty()) Text("Geen contacten gevonden.", Modifier.padding(16.dp))
        LazyColumn(Modifier.fillMaxSize()) {
            // The key joins id and number, so one contact with two numbers gives two rows with
            // different keys.
            items(entries, key = { it.id + it.number }) { contact ->
                ListItem(
                    headlineContent = { Text(contact.name) },
                    supportingContent = { Text(contact.number) },
                    trailingContent = {
                        IconButton(onClick = { onDial(contact.number) }) { Icon(Icons.Filled.Call, contentDescription = "Bellen") }
                    },
                )
                HorizontalDivider()
            }
        }
    }
}

/**
 * Each string is one keypad row and each character one key, giving a 4 by 3 grid whose last row is
 * *, 0, #.
 */
private val KEYS = listOf("123", "456", "789", "*0#")

/** Toetsenblok met SIM-keuze; lang drukken op 0 geeft `+`. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun KeypadScreen(
    digits: String,
    lines: List<CallableLine>,
    selectedLine: CallableLine?,
    onLineSelected: (CallableLine) -> Unit,
    onDigit: (Char) -> Unit,
    onDigitLongPress: () -> Unit,
    onBackspace: () -> Unit,
    onCall: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The line choice only matters with more than one line; with one, Telecom gets that one.
        if (lines.size > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                lines.forEach { line ->
                    FilterChip(
                        selected = line == selectedLine,
                        onClick = { onLineSelected(line) },
                        label = { Text(LineDisplayFormatter.label(line.label, line.slotIndex)) },
                    )
                }
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The digits are shown through DialInput.display, so the text on screen can differ
            // from the raw string the caller keeps.
            Text(
                DialInput.display(digits),
                fontSize = 30.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
            // Backspace is disabled while the string is empty.
            IconButton(onClick = onBackspace, enabled = digits.isNotEmpty()) {
                Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = "Wissen")
            }
        }
        KEYS.forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the 0 key gets a long-click handler. With combinedClickable a long press
                // fires onLongClick instead of onClick, so a held 0 adds "+" and not "0".
                row.forEach { key ->
                    Box(
                        Modifier
                            .weight(1f)
                            .height(56.dp)
                            .combinedClickable(
                                onClick = { onDigit(key) },
                                onLongClick = if (key == '0') onDigitLongPress else null,
                            ),
                        contentAlignment = Alignment.Center,
                    ) { Text(key.toString(), fontSize = 26.sp) }
                }
            }
        }
        // The call button is enabled only when DialInput.canDial accepts the digits. onCall takes
        // no argument, so the caller reads the digits itself.
        Button(onClick = onCall, enabled = DialInput.canDial(digits), modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Filled.Call, contentDescription = null)
            Text("Bellen", Modifier.padding(start = 8.dp))
        }
    }
}
