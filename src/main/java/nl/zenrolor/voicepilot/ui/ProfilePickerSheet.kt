package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.TheaterComedy
import androidx.compose.material.icons.outlined.Work
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import nl.zenrolor.voicepilot.net.NativeProfileOption

/**
 * Profile picker bottom sheet.
 *
 * A list of cards showing each profile's label, optional display name, circular avatar
 * (initials fallback) and pseudonym / usage-kind badges. Tapping a card selects it and
 * dismisses the sheet.
 *
 * The caller supplies the [profiles] list and the [selectedId] (which card shows the check).
 */

/** Avatar — circular, primarySoft background; image when available, else primary initials text. */
@Composable
fun ProfileAvatar(p: NativeProfileOption, size: Int = 44) {
    // Initials from display_name when filled in, otherwise from label.
    val name = p.display_name?.takeIf { it.isNotBlank() } ?: p.label
    // Clipping before background keeps both the fill and the cropped image inside the circle. The
    // size parameter is in dp.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(ThemeColors.PrimarySoft),
        contentAlignment = Alignment.Center,
    ) {
        val avatarUrl = p.avatar_url
        // A null or blank avatar_url falls back to initials. A non-blank URL that fails to load
        // shows only the primarySoft circle, not the initials.
        if (!avatarUrl.isNullOrBlank()) {
            AsyncImage(
                model = avatarUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Initials are the first letter of at most two non-blank words, uppercased; "anna de
            // vries" gives "AD". Splitting on single spaces and dropping blanks makes repeated
            // spaces harmless. A blank name gives "?".
            Text(
                text = name.split(" ").filter { it.isNotBlank() }.take(2)
                    .joinToString("") { it.first().uppercase() }.ifEmpty { "?" },
                color = ThemeColors.Primary,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Small pill badge with an icon and a short text. */
@Composable
private fun ProfileBadge(icon: ImageVector, text: String) {
    // RoundedCornerShape(50) is a percentage, giving full pill ends at any width.
    Row(
        modifier = Modifier
            .height(22.dp)
            .background(ThemeColors.PrimarySoft, RoundedCornerShape(50))
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Badge and check icons have no contentDescription because the text beside them carries
        // the meaning.
        Icon(imageVector = icon, contentDescription = null, tint = ThemeColors.Primary, modifier = Modifier.size(12.dp))
        Spacer(Modifier.width(4.dp))
        Text(text = text, color = ThemeColors.Primary, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Single selectable profile row used in [ProfilePickerSheet]. Shows avatar, label,
 * display name and pseudonym / usage-kind badges, plus a check-circle icon when [selected].
 *
 * Border is primary-coloured + 2dp when selected, border-token 1dp otherwise.
 */
@Composable
fun ProfileCard(
    p: NativeProfileOption,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Card corners are 4dp rounder than the theme radius.
    val shape = RoundedCornerShape(ThemeColors.Radius + 4.dp)
    // The white fill is fixed rather than themed, so cards contrast with the sheet's background
    // colour.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        shape = shape,
        color = Color.White,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) ThemeColors.Primary else ThemeColors.Border),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProfileAvatar(p)
            Spacer(Modifier.width(12.dp))
            // Label + display name + badges column.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "Profiel: " + p.label,
                    fontWeight = FontWeight.SemiBold,
                    color = ThemeColors.Foreground,
                )
                // Show real-name subtitle only when a display_name is filled in.
                p.display_name?.takeIf { it.isNotBlank() }?.let {
                    Text(text = it, color = ThemeColors.MutedFg, fontSize = 13.sp)
                }
                // Privacy badge: pseudonym shown when true; neutral "Eigen naam" pill when
                // false so both states are explicitly labelled.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Exactly one privacy badge always shows, so a false pseudonym is labelled
                    // explicitly and not implied by absence.
                    if (p.pseudonym) {
                        ProfileBadge(Icons.Outlined.TheaterComedy, "Pseudoniem")
                    } else {
                        ProfileBadge(Icons.Outlined.Person, "Eigen naam")
                    }
                    // Usage-kind badge — show "Zakelijk" when usage_kind == "business",
                    // "Privé" when usage_kind == "private"; hide entirely otherwise.
                    when (p.usage_kind) {
                        "business" -> ProfileBadge(Icons.Outlined.Work, "Zakelijk")
                        "private" -> ProfileBadge(Icons.Outlined.Home, "Privé")
                    }
                }
            }
            // Check icon when selected.
            if (selected) {
                Icon(imageVector = Icons.Outlined.CheckCircle, contentDescription = null, tint = ThemeColors.Primary)
            }
        }
    }
}

/**
 * onPick runs before onDismiss, so the caller gets the new id before the sheet asks to close. A
 * pick always dismisses the sheet; there is no multi-select.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfilePickerSheet(
    profiles: List<NativeProfileOption>,
    selectedId: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ThemeColors.Background) {
        // The column scrolls because a long profile list can outgrow the sheet.
        // navigationBarsPadding is applied after the fixed padding so the last card stays clear of
        // the system navigation bar.
        Column(
            modifier = Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Selecteer Profiel", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = ThemeColors.Foreground)
            // Selection is matched by id, so if two profiles share an id both show the check, and
            // a selectedId matching none leaves every card unchecked.
            profiles.forEach { p ->
                ProfileCard(
                    p = p,
                    selected = p.id == selectedId,
                    onClick = { onPick(p.id); onDismiss() },
                )
            }
        }
    }
}
