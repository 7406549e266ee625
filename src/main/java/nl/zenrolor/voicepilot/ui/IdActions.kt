/*
 * Draws the right-hand part of a contact's ID row inside a Row. When there is no call tag it shows
 * a muted notice. Otherwise it shows the tag pill, adding a warning pill if the call is
 * unprotected, and then a share button. The notice and the inner row both take weight 1f, so they
 * fill whatever space the parent row leaves, while the 44 dp button keeps its fixed size.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── ID-acties ───────────────────────────────────────────────────────────────

@Composable
internal fun RowScope.IdActions(ids: ContactCardModel.IdRows, clip: ClipboardManager) {
    if (ids.tag == null) {
        Text(
            text = "Bel-ID niet beschikbaar bij dit profiel",
            modifier = Modifier.weight(1f),
            color = WebTokens.mutedForeground,
            fontSize = 14.sp,
        )
        // Returning here skips the tag row and the share button, so a profile without a tag shows
        // only this notice.
        return
    }

    // Onbeschermde ID's worden gedimd getoond, met een waarschuwings-pill.
    Row(
        modifier = Modifier.weight(1f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 0.6 alpha dims only the tag pill, while the warning pill beside it stays at full
        // opacity.
        Box(modifier = Modifier.then(if (!ids.protectedCall) Modifier.alpha(0.6f) else Modifier)) {
            IdTagPill(ids.tag)
        }
        if (!ids.protectedCall) {
            Spacer(Modifier.width(6.dp))
            Pill(
                text = "Niet beschermd",
                fg = WebTokens.warningText,
                bg = WebTokens.warning.copy(alpha = 0.14f),
            )
        }
    }

    // Kopieert de deel-tekst naar het klembord.
    if (ids.protectedCall && ids.share != null) {
        // The button appears only when the call is protected and a share text exists, so an
        // unprotected ID never offers it.
        IconButton(
            onClick = { clip.setText(AnnotatedString(ids.share)) },
            modifier = Modifier.size(44.dp),
        ) {
            Icon(
                imageVector = Icons.Outlined.Share,
                contentDescription = "In KrypBook opslaan",
                tint = WebTokens.mutedForeground,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
