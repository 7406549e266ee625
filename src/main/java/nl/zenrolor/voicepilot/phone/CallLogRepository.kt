package nl.zenrolor.voicepilot.phone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import androidx.core.content.ContextCompat

/**
 * Reads the system recent-call log.
 *
 * Requires [Manifest.permission.READ_CALL_LOG]; when it isn't granted this returns an empty list.
 * Reads are best-effort and never throw.
 */
object CallLogRepository {

    /** True if READ_CALL_LOG is currently granted. */
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Most recent calls first, capped at [limit]. Empty when READ_CALL_LOG isn't granted or on any
     * provider error.
     */
    fun recent(context: Context, limit: Int = 60): List<RecentCall> {
        // Checked before querying so a missing grant yields an empty list instead of a
        // SecurityException from the provider.
        if (!hasPermission(context)) return emptyList()
        // Cursor reads below use fixed column indexes, so this order must match them; inserting or
        // reordering a column shifts every getX call.
        val projection = arrayOf(
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.CACHED_PHOTO_URI,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.PHONE_ACCOUNT_ID,
        )
        // Any provider failure, including a permission revoked mid-query, becomes an empty list; a
        // null cursor does too.
        return runCatching {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                projection,
                null,
                null,
                "${CallLog.Calls.DATE} DESC",
            )?.use { cursor ->
                buildList {
                    // The limit is enforced while reading rather than in the query, so at most
                    // limit rows are built; with limit 0 or less the list is always empty.
                    while (cursor.moveToNext() && size < limit) {
                        add(
                            RecentCall(
                                id = cursor.getLong(0),
                                number = cursor.getString(1)?.takeIf { it.isNotBlank() },
                                cachedName = cursor.getString(2)?.trim()?.takeIf { it.isNotBlank() },
                                photoUri = cursor.getString(3)?.takeIf { it.isNotBlank() },
                                direction = direction(cursor.getInt(4)),
                                timestampMillis = cursor.getLong(5),
                                durationSeconds = cursor.getLong(6),
                                // The phone account id of the line the call used, if recorded.
                                phoneAccountId = cursor.getString(7)?.takeIf { it.isNotBlank() },
                            ),
                        )
                    }
                }
            }
        }.getOrNull() ?: emptyList()
    }

    /**
     * Maps CallLog.Calls.TYPE to a direction; unrecognised codes never fail, they fall through to
     * UNKNOWN.
     */
    private fun direction(type: Int): RecentDirection = when (type) {
        CallLog.Calls.OUTGOING_TYPE -> RecentDirection.OUTGOING
        CallLog.Calls.INCOMING_TYPE -> RecentDirection.INCOMING
        CallLog.Calls.MISSED_TYPE -> RecentDirection.MISSED
        CallLog.Calls.REJECTED_TYPE -> RecentDirection.REJECTED
        CallLog.Calls.BLOCKED_TYPE -> RecentDirection.BLOCKED
        // ANSWERED_EXTERNALLY_TYPE and any other values collapse to UNKNOWN.
        else -> RecentDirection.UNKNOWN
    }
}
