/*
 * Renders a round avatar of the given size in dp, showing the photo at the URI cropped to the
 * circle when one is given, and otherwise up to two initials on the secondary container colour.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** Contactfoto (`photoUri`) of initialen-cirkel als fallback. Content-URIs worden async geladen. */
@Composable
fun PhoneAvatar(photoUri: String?, label: String, size: Int = 44) {
    // Only words that start with a letter count, and only the first two of them. For example "anna
    // de vries" gives "AD", while "+31 6 1234" has no such word, so the result is blank and
    // becomes "#".
    val initials = label.trim().split(Regex("\\s+"))
        .filter { it.isNotBlank() && it.first().isLetter() }
        .take(2)
        .joinToString("") { it.first().uppercase() }
        .ifBlank { "#" }
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.secondaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // Any non-null URI takes this branch, so the initials are never drawn here. If the image
        // does not load, only the circle background remains.
        if (photoUri != null) {
            AsyncImage(
                model = photoUri,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size.dp),
            )
        } else {
            Text(initials, style = MaterialTheme.typography.titleMedium)
        }
    }
}
