/*
 * Renders the scrollable start screen: a header, one card for each entry of HomeDestinations.cards
 * and, when pilotVisible is true, a divider with two extra pilot cards. For each entry, iconFor
 * and accentFor choose the icon and colour pair, and HomeDestinations.isNative decides whether a
 * tap calls onOpenDialer or calls onOpenWeb with that action. HomeCard draws every card the same
 * way and adds a chip only to non-native items, so the flag passed to it must agree with where the
 * click leads. The two pilot cards skip this routing and call their own callbacks directly.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Het startscherm met de kaarten uit [HomeDestinations].
 *
 * Native kaarten openen de kiezer via [onOpenDialer]; de overige kaarten
 * worden via [onOpenWeb] geopend. Bij [pilotVisible] volgen daaronder de
 * pilot- en testkaarten.
 */
@Composable
fun HomeScreen(
    onOpenDialer: () -> Unit,
    onOpenWeb: (HomeAction) -> Unit,
    pilotVisible: Boolean,
    onOpenPilot: () -> Unit,
    onOpenPilotSettings: () -> Unit,
) {
    // verticalScroll comes before padding, so the padding sits inside the scrolling content and
    // moves with it instead of staying fixed at the edges. spacedBy(12.dp) puts the same gap
    // between the header, each card and the pilot section.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ---- Koptekst ----
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative and the zenroLor text beside it carries the meaning, so it gets
            // no content description.
            Icon(
                Icons.Filled.Shield,
                contentDescription = null,
                tint = ZenrolorBlue,
                modifier = Modifier.size(28.dp),
            )
            Spacer(Modifier.width(8.dp))
            Column {
                Text("zenroLor", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Pilotversie — jouw nummer blijft van jou",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // ---- Kaarten -------------------------------------------------------
        HomeDestinations.cards.forEach { action ->
            val native = HomeDestinations.isNative(action)
            // The native value only decides whether the card shows a chip, while the click lambda
            // calls isNative again when it fires. remember is keyed on the action and both
            // callbacks, so a new lambda is built only when one of them changes, for example when
            // the caller passes a new onOpenWeb instance.
            HomeCard(
                icon = iconFor(action),
                title = action.title,
                subtitle = action.subtitle,
                accent = accentFor(action),
                nativeItem = native,
                onClick = remember(action, onOpenDialer, onOpenWeb) {
                    { if (HomeDestinations.isNative(action)) onOpenDialer() else onOpenWeb(action) }
                },
            )
        }

        // ---- Pilot ---------------------------------------------------------
        if (pilotVisible) {
            // This section appears only when pilotVisible is true. Both cards below reuse the Meer
            // accent, so they share the colours of that card.
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
            Text(
                "Pilot en test",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // nativeItem = true hides the chip on this card, even though its click goes straight
            // to onOpenPilot and never passes through isNative.
            HomeCard(
                icon = Icons.Filled.Science,
                title = "Pilot en testinstellingen",
                subtitle = "Koppeling, policy en testscenario's van deze pilotbuild",
                accent = accentFor(HomeAction.Meer),
                nativeItem = true,
                onClick = onOpenPilot,
            )
            // nativeItem = false gives this card the chip, and both the chip and the card call
            // onOpenPilotSettings.
            HomeCard(
                icon = Icons.Filled.Settings,
                title = "Testinstellingen op het web",
                subtitle = "Opent Voice Lab · Testinstellingen in de browser",
                accent = accentFor(HomeAction.Meer),
                nativeItem = false,
                onClick = onOpenPilotSettings,
            )
        }
    }
}

/**
 * This when is used as a value and has no else branch. Adding a value to HomeAction therefore
 * stops compilation here and in accentFor until that value gets an icon and an accent.
 */
private fun iconFor(action: HomeAction): ImageVector = when (action) {
    HomeAction.Bellen -> Icons.Filled.Dialpad
    HomeAction.ContactInput -> Icons.Filled.PersonAdd
    HomeAction.TemporaryCall -> Icons.Filled.Timer
    HomeAction.Mailen -> Icons.Filled.Mail
    HomeAction.Chatten -> Icons.Filled.Chat
    HomeAction.Kryppy -> Icons.Filled.Payments
    HomeAction.Klantkaart -> Icons.Filled.CreditCard
    HomeAction.Meer -> Icons.Filled.Settings
}

/**
 * Accentkleuren per kaart: de icoonkleur en de achtergrond onder het icoon.
 */
private fun accentFor(action: HomeAction): Accent = when (action) {
    // In each Accent the first colour tints the icon and the second fills the tile behind it.
    // Bellen and ContactInput share one pair, so their cards differ only in icon and text.
    HomeAction.Bellen, HomeAction.ContactInput ->
        Accent(ZenrolorBlue, Color(0xFFDBEAFE))
    HomeAction.TemporaryCall ->
        Accent(Color(0xFF0891B2), Color(0xFFCFFAFE))
    HomeAction.Mailen ->
        Accent(Color(0xFF7C3AED), Color(0xFFEDE9FE))
    HomeAction.Chatten ->
        Accent(ZenrolorGreen, Color(0xFFDCFCE7))
    HomeAction.Kryppy ->
        Accent(Color(0xFFC2410C), Color(0xFFFFEDD5))
    HomeAction.Klantkaart ->
        Accent(Color(0xFF0F766E), Color(0xFFCCFBF1))
    HomeAction.Meer ->
        Accent(Color(0xFF475569), Color(0xFFF1F5F9))
}

/**
 * Lays out one tappable card: an icon on a coloured tile, then the title above the subtitle, and a
 * trailing chip when nativeItem is false.
 */
@Composable
private fun HomeCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    nativeItem: Boolean,
    accent: Accent? = null,
    onClick: () -> Unit,
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
    ) {
        Row(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Gekleurde achtergrond onder het icoon.
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = accent?.container ?: MaterialTheme.colorScheme.surfaceVariant,
            ) {
                // When accent is null, the tile uses surfaceVariant and the icon uses
                // onSurfaceVariant from the theme. Each call in this file passes an accent, so
                // here the colours always come from accentFor.
                Icon(
                    icon,
                    contentDescription = null,
                    tint = accent?.icon ?: MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .padding(10.dp)
                        .size(24.dp),
                )
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all the width left after the icon tile and the
            // spacer. This keeps any chip at the right edge and makes long subtitles wrap instead
            // of pushing the chip off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The chip reuses the card's onClick, so tapping the chip has the same effect as
            // tapping the card.
            if (!nativeItem) {
                AssistChip(onClick = onClick, label = { Text("Dezelfde opstap als bol.com") })
            }
        }
    }
}
