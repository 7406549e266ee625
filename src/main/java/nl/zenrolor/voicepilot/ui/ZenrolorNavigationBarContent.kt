/*
 * Renders five bottom-bar entries into the caller's RowScope: Contacts and Recents items that
 * switch the shared DialerTab, a central hub button, and Chat and Settings items. Selection comes
 * from two sources. The two tab items compare tab.value, while Chat and Settings each follow their
 * own Boolean open flag, so more than one item can show as selected at once. Each click handler is
 * built from the MutableState references this instance holds. Because invoke reads those states'
 * values during composition, the bar recomposes whenever any of them changes.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nl.zenrolor.voicepilot.R

/**
 * Material 3 bottom navigation bar content — Contacts / Recents / zenroLor hub / Chat / Settings.
 */
internal class ZenrolorNavigationBarContent(
    private val tab: MutableState<DialerTab>,
    private val hubOpen: MutableState<Boolean>,
    private val chatOpen: MutableState<Boolean>,
    private val chatTarget: MutableState<String?>,
    private val settingsOpen: MutableState<Boolean>,
) {
    /**
     * Takes the RowScope as a parameter and re-enters it with with(), because Modifier.weight on
     * the hub Box only exists inside RowScope.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) = with(rowScope) {
        NavigationBarItem(
            selected = tab.value == DialerTab.Contacts,
            onClick = SelectContactsTab(tab),
            icon = { NavIcon(R.drawable.nav_contacts, tab.value == DialerTab.Contacts) },
            label = { Text("Contacten") },
        )
        NavigationBarItem(
            selected = tab.value == DialerTab.Recents,
            onClick = SelectRecentsTab(tab),
            icon = { NavIcon(R.drawable.nav_recents, tab.value == DialerTab.Recents) },
            label = { Text("Recent") },
        )
        // weight(1f) gives the hub slot the same equal share of the row that each
        // NavigationBarItem takes, keeping the hub centred between the two item pairs.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The hub button never shows a selected state; it only opens the hub (hubOpen)
                // through its click handler.
                FilledIconButton(
                    onClick = OpenHub(hubOpen),
                    modifier = Modifier.size(54.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                ) { Image(painterResource(R.drawable.nav_hub), null, Modifier.size(24.dp)) }
                // The hub label is a plain Text styled in primary colour and placed under the
                // button, since the Box does not get NavigationBarItem's label slot or styling.
                Text(
                    "zenroLor",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // OpenChat is the only handler here that receives two states, chatTarget as well as
        // chatOpen.
        NavigationBarItem(
            selected = chatOpen.value,
            onClick = OpenChat(chatTarget, chatOpen),
            icon = { NavIcon(R.drawable.nav_chat, chatOpen.value) },
            label = { Text("Chat") },
        )
        NavigationBarItem(
            selected = settingsOpen.value,
            onClick = OpenSettings(settingsOpen),
            icon = { NavIcon(R.drawable.nav_settings, settingsOpen.value) },
            label = { Text("Instellingen") },
        )
    }
}

/** Placeholder art: one solid shape an item, full colour when selected, faded otherwise. */
@Composable
private fun NavIcon(id: Int, selected: Boolean) =
    Image(painterResource(id), null, Modifier.size(24.dp), alpha = if (selected) 1f else 0.45f)
