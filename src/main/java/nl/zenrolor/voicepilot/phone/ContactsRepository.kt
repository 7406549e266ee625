package nl.zenrolor.voicepilot.phone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import java.util.Locale

/** Reads the device contact book (requires READ_CONTACTS). */
object ContactsRepository {

    /**
     * Column order is relied on by index in query(): 0 row id, 1 contact id, 2 name, 3 number, 4
     * thumbnail.
     */
    private val PROJECTION = arrayOf(
        ContactsContract.CommonDataKinds.Phone._ID,
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
    )

    /** The same column order for the PhoneLookup table, whose columns differ from Phone's. */
    private val LOOKUP_PROJECTION = arrayOf(
        ContactsContract.PhoneLookup._ID,
        ContactsContract.PhoneLookup.CONTACT_ID,
        ContactsContract.PhoneLookup.DISPLAY_NAME,
        ContactsContract.PhoneLookup.NUMBER,
        ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
    )

    /**
     * Every query through query() shares this ordering, so all result lists come back in localized
     * name order before dedupe.
     */
    private const val SORT = "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE LOCALIZED ASC"

    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * One [LocalContact] per phone number, A→Z. Empty if permission is missing.
     */
    fun all(context: Context): List<LocalContact> {
        // The Phone CommonDataKinds URI enumerates one row per number; SORT is the
        // localized display-name ordering.
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        return dedupe(query(context, uri, null, null))
    }

    /**
     * A provider-indexed name/number search (CONTENT_FILTER_URI).
     * Best-effort: it returns whatever the provider finds. Blank [query] → empty.
     */
    fun searchProvider(context: Context, query: String): List<LocalContact> {
        val needle = query.trim()
        if (needle.isEmpty()) return emptyList()
        val uri: Uri = Uri.withAppendedPath(
            ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
            Uri.encode(needle),
        )
        return dedupe(query(context, uri, null, null))
    }

    /**
     * Reverse-lookup: the (deduped) contacts whose phone number matches [rawNumber], via
     * PhoneLookup.CONTENT_FILTER_URI. Only queries the device contact book.
     * Returns empty if READ_CONTACTS isn't granted, [rawNumber] has fewer than 4 digits, or nothing
     * matches.
     */
    fun lookupByNumber(context: Context, rawNumber: String): List<LocalContact> {
        val digits = normalizeDigits(rawNumber)
        // Counts digits only, so "+3-1" has 2 digits and is rejected before the provider is asked.
        if (digits.length < 4) return emptyList() // too short to be meaningful.
        // The raw number, not the stripped digits, is passed so the provider can apply its own
        // number matching.
        val uri: Uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(rawNumber),
        )
        return dedupe(query(context, uri, null, null, LOOKUP_PROJECTION))
    }

    private fun query(
        context: Context,
        uri: android.net.Uri,
        selection: String?,
        args: Array<String>?,
        projection: Array<String> = PROJECTION,
    ): List<LocalContact> {
        if (!hasPermission(context)) return emptyList()
        return runCatching {
            context.contentResolver.query(uri, projection, selection, args, SORT)?.use { c ->
                buildList(c.count.coerceAtLeast(16)) {
                    var i = 0
                    while (c.moveToNext()) {
                        // Rows without a number are skipped, so every returned contact has a
                        // non-empty number.
                        val number = c.getString(3)?.trim().orEmpty()
                        if (number.isEmpty()) continue
                        // A blank or missing display name falls back to the number, keeping name
                        // non-empty for sorting and filtering.
                        val name = c.getString(2)?.trim().orEmpty().ifEmpty { number }
                        add(
                            LocalContact(
                                id = (c.getString(0) ?: "row") + ":" + i,
                                name = name,
                                number = number,
                                contactId = c.getString(1)?.takeIf { it.isNotBlank() },
                                photoUri = c.getString(4)?.takeIf { it.isNotBlank() },
                            ),
                        )
                        // Incremented only for rows that were added, so skipped rows leave no gap
                        // in the suffix.
                        i++
                    }
                }
            }
        }.getOrNull() ?: emptyList()
    }

    /** Collapse a person who has the same number twice (different labels) to one row. */
    fun dedupe(contacts: List<LocalContact>): List<LocalContact> {
        val seen = HashSet<String>()
        val out = ArrayList<LocalContact>(contacts.size)
        // The first occurrence wins, so input order is preserved and later duplicates are dropped.
        for (c in contacts) if (seen.add(key(c))) out.add(c)
        return out
    }

    /** Merge two result sets (as [all]+[searchProvider] are) into one deduped set, in order. */
    fun merge(base: List<LocalContact>, extra: List<LocalContact>): List<LocalContact> =
        dedupe(base + extra)

    /**
     * Case-insensitive name/number filter; blank query returns the input unchanged. Keeps a contact
     * when the NAME contains the query, or when the query's DIGITS appear in the contact's
     * normalized number, so a typed number fragment that matches a saved number stays in the list
     * even if it doesn't match the contact's NAME. A query with no digits matches on name only.
     */
    fun filter(contacts: List<LocalContact>, query: String): List<LocalContact> {
        val q = query.trim()
        if (q.isEmpty()) return contacts
        // Digits are extracted so "06-12" matches a number stored as "0612..."; a query like "Ann"
        // has none and matches on name alone.
        val qDigits = q.filter(Char::isDigit)
        return contacts.filter {
            it.name.contains(q, ignoreCase = true) ||
                (qDigits.isNotEmpty() && normalizeDigits(it.number).contains(qDigits))
        }
    }

    /**
     * Without a contact id, people are told apart by lowercase name, so two unlinked entries with
     * the same name and number collapse.
     */
    private fun key(contact: LocalContact): String =
        (contact.contactId ?: contact.name.lowercase(Locale.ROOT)) + "|" + normalize(contact.number)

    /** Strip every non-digit. */
    private fun normalizeDigits(number: String): String = number.filter(Char::isDigit)

    /** Keep only the last 9 digits so international and national forms of a number compare equal. */
    private fun normalize(number: String): String {
        val digits = normalizeDigits(number)
        // For example "+31 6 12345678" and "06 12345678" both become "612345678"; numbers of 9
        // digits or fewer stay whole.
        return if (digits.length > 9) digits.takeLast(9) else digits
    }
}
