/*
 * Renders the body of a share card: a site summary row when the draft has a canonical URL,
 * otherwise a plain text preview. The row reads siteState on every recomposition, so it shows the
 * draft's host and URL until that state is filled and then switches to the fetched values. Each
 * field falls back to draft data when the site info is null or lacks it.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import nl.zenrolor.voicepilot.net.SiteInfoResponse

@Composable
fun ColumnScope.ShareDraftCardContent(draft: SharedContent, siteState: MutableState<SiteInfoResponse?>) {
    // A null canonicalUrl selects the text-preview branch, where siteState is never read.
    if (draft.canonicalUrl != null) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Null state, a null URL or a blank URL all give the tinted globe icon; only a
            // non-blank favicon URL is loaded as an image.
            if (siteState.value?.favicon_url.isNullOrBlank()) {
                Icon(Icons.Filled.Language, contentDescription = null, tint = ZenrolorBlue)
            } else {
                AsyncImage(model = siteState.value?.favicon_url, contentDescription = null, modifier = Modifier.size(28.dp))
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Merchant name and title are only trusted for known sites; otherwise fall back to the domain.
                Text(
                    siteState.value?.merchant_name?.takeIf { siteState.value?.known == true }
                        ?: siteState.value?.title?.takeIf { siteState.value?.known == true }
                        ?: siteState.value?.domain
                        ?: draft.host.orEmpty(),
                    style = MaterialTheme.typography.titleSmall,
                )
                // Shows the fetched domain, else the draft host, else empty text.
                Text(
                    siteState.value?.domain ?: draft.host.orEmpty(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A blank fetched URL is skipped, so the draft's own URL shows instead.
                Text(
                    siteState.value?.canonical_url?.takeIf { it.isNotBlank() } ?: draft.canonicalUrl,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // At most three categories appear, e.g. a, b, c, d, e shows as "a · b · c"; a null
                // or empty list hides the line.
                val categories = siteState.value?.categories?.take(3).orEmpty()
                if (categories.isNotEmpty()) {
                    Text(
                        categories.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Shown only for known sites; domain_verified then picks the verified or the
                // unconfirmed wording.
                if (siteState.value?.known == true) {
                    Text(
                        if (siteState.value?.domain_verified == true) {
                            "Domein geverifieerd door Verimark"
                        } else {
                            "Bekend bij Verimark, domein onbevestigd"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    } else {
        // A truncated draft gets " …" appended, so "Hello" becomes "Hello …".
        Text(
            draft.preview + if (draft.truncated) " …" else "",
            modifier = Modifier.padding(14.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
