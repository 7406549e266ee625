package nl.zenrolor.voicepilot.telecom

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat

/**
 * Local Android Contacts enrichment for caller display.
 *
 * This never uploads contact data. If READ_CONTACTS is absent or the number has
 * no match, callers simply fall back to plain display/unknown handling.
 */
object LocalContactLookup {
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    fun displayName(context: Context, rawNumber: String?): String? {
        // An unusable number returns null before any permission check or query.
        val number = CallerPresenter.normalizeNumber(rawNumber) ?: return null
        if (!hasPermission(context)) return null

        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number),
        )
        // Any failure from the provider, such as a revoked permission, gives null instead of
        // throwing.
        return runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Only the first matching row is used, and a blank name counts as no match.
                    cursor.getString(0)?.trim()?.takeIf { it.isNotBlank() }
                } else {
                    null
                }
            }
        }.getOrNull()
    }
}
