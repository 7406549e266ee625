/*
 * Shows a contact's name in a row, followed by a security pill with a shield icon when the ID rows
 * mark the call as protected.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Naam + protectie-pill ───────────────────────────────────────────────────

@Composable
internal fun RowScope.IdNameAndProtection(name: String, ids: ContactCardModel.IdRows) {
    Text(
        text = name,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
    )
    // When protectedCall is false, nothing follows the name, and the 6 dp spacer is skipped along
    // with the pill.
    if (ids.protectedCall) {
        Spacer(Modifier.width(6.dp))
        Pill(
            text = "zenroLor beschermd",
            fg = WebTokens.security,
            bg = WebTokens.securityTile,
            icon = Icons.Outlined.VerifiedUser,
        )
    }
}
