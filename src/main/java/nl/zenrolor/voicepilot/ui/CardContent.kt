/*
 * Lays out one card as a single row: a rounded tinted badge holding a QR or scanner icon, a text
 * column, and, for standalone cards only, a circular delete button. The caller's MutableState is
 * not read here; it is only handed to DeleteCardAction along with the card to build the button's
 * click handler.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.zenrolor.voicepilot.net.CardDto

// Content of a card row in the cards list; the standalone cards get a delete button.
@Composable
internal fun ColumnScope.CardTile(card: CardDto, state: MutableState<CardDto?>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(44.dp)
            .background(ThemeColors.PrimarySoft, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center) {
            // Only the exact type string "qrcode" gets the QR icon; any other type, including
            // unknown ones, falls back to the scanner icon. The null content description leaves
            // the icon without an accessibility label.
            Icon(if (card.type == "qrcode") Icons.Outlined.QrCode2
            else Icons.Outlined.QrCodeScanner, null, tint = ThemeColors.Primary)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) makes this column take whatever width remains after the 44dp badge, the 12dp
        // gap and the optional button, so the button stays pinned to the right edge.
        Column(Modifier.weight(1f)) {
            Text(card.brand, fontWeight = FontWeight.SemiBold)
            // A null label adds no line, leaving just brand and data.
            card.label?.let { Text(it, color = ThemeColors.MutedFg, fontSize = 12.sp) }
            // Long data is cut to one line with an ellipsis instead of wrapping and making the row
            // taller.
            Text(card.data, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Cards from any other source get no button, so the text column then reaches the row's
        // end.
        if (card.source == "standalone") IconButton(onClick = DeleteCardAction(card, state),
            modifier = Modifier.background(ThemeColors.Destructive.copy(alpha = 0.10f), CircleShape)) {
            DeleteIconContent()
        }
    }
}
