/*
 * Draws one fixed-size rounded tile per key inside the caller's flow row, so the tiles wrap as the
 * row fills. The caller owns the ID sheet's open state and passes it in, and the ID tile's click
 * action is built from it. Channel tiles pick their icon and label from the key. Only the chat
 * tile also reads the contact's channel actions.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.zenrolor.voicepilot.net.VoiceContactDto

/**
 * Quick-action tiles of a contact: the "id" tile opens the ID sheet, every
 * other key is a channel tile that passes its key to [onTile].
 */
@Composable
internal fun FlowRowScope.ContactTiles(
    tiles: List<String>,
    dto: VoiceContactDto,
    onTile: (String) -> Unit,
    idSheet: MutableState<Boolean>,
) {
    // Tiles follow the list order, so a repeated key draws a repeated tile, and an empty list
    // draws nothing.
    for (key in tiles) {
        // The match is exact and case-sensitive, so "ID" would be drawn as a channel tile.
        if (key == "id") {
            // The ID tile only opens the ID sheet.
            Box(
                Modifier
                    .size(WebTokens.tileSize)
                    .clip(RoundedCornerShape(WebTokens.radiusMd))
                    .background(WebTokens.primaryTile)
                    .clickable(onClick = OpenIdSheetAction(idSheet)),
                contentAlignment = Alignment.Center,
            ) {
                // Unlike channel tiles, this tile shows a bold text label instead of an icon.
                Text(
                    "ID",
                    color = WebTokens.primary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Skips the channel-tile code so an "id" key never draws a second tile.
            continue
        }
        // An unavailable chat channel is shown faded and cannot be clicked.
        val muted = key == "chat" && dto.channelActions?.chatAvailable != true
        // Only a true chatAvailable keeps chat active; a null channelActions or null flag mutes
        // it, and other keys are never muted.
        Box(
            Modifier
                .size(WebTokens.tileSize)
                .clip(RoundedCornerShape(WebTokens.radiusMd))
                .background(
                    if (muted) WebTokens.primary.copy(alpha = 0.05f) else WebTokens.primaryTile,
                )
                .clickable(enabled = !muted, onClick = TileClickAction(onTile, key)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon and its accessibility label come from the same key.
            Icon(
                imageVector = channelIcon(key),
                contentDescription = ContactCardModel.CHANNEL_LABEL[key],
                modifier = Modifier.size(20.dp),
                tint = if (muted) WebTokens.primary.copy(alpha = 0.4f) else WebTokens.primary,
            )
        }
    }
}
