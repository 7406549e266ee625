/*
 * Lists the device's call-capable phone accounts as CallableLine values and places outgoing calls
 * through TelecomManager, optionally routed over one of them. callableLines joins each Telecom
 * account handle to its subscription id and to the matching LineObserver subscription, so a line
 * picked from that list can be passed back into place. When a line was given and placeCall does
 * not throw, place records it in OutgoingLineMemory.
 */
package nl.zenrolor.voicepilot.phone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import nl.zenrolor.voicepilot.telecom.LineObserver
import nl.zenrolor.voicepilot.telecom.lineKeyForSubscription

object OutboundCaller {

    fun hasCallPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED

    fun callableLines(context: Context): List<CallableLine> {
        // Without a TelecomManager no lines are listed; a missing TelephonyManager only leaves
        // each subscription id null.
        val telecom = context.getSystemService(TelecomManager::class.java) ?: return emptyList()
        val telephony = context.getSystemService(TelephonyManager::class.java)
        val activeInfos = LineObserver.activeSubscriptions(context)

        // Any failure while enumerating accounts yields an empty list instead of a partial one.
        return runCatching {
            telecom.callCapablePhoneAccounts.map { handle ->
                val account = runCatching { telecom.getPhoneAccount(handle) }.getOrNull()
                // INVALID_SUBSCRIPTION_ID and lookup failures both become null, so such accounts
                // get no lineKey.
                val subscriptionId = runCatching { telephony?.getSubscriptionId(handle) }
                    .getOrNull()
                    ?.takeIf { it != SubscriptionManager.INVALID_SUBSCRIPTION_ID }
                val info = activeInfos.firstOrNull { it.subscriptionId == subscriptionId }
                CallableLine(
                    handle = handle,
                    // Human label: the carrier name when present, else the account label,
                    // else "SIM".
                    label = info?.carrierName ?: account?.label?.toString()?.takeUnless { it.isBlank() } ?: "SIM",
                    slotIndex = info?.slotIndex,
                    lineKey = subscriptionId?.let { lineKeyForSubscription(it) },
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Places [number]. With a [line] it routes over that SIM; without one Telecom picks the
     * account itself.
     */
    fun place(context: Context, number: String, line: CallableLine?): PlaceCallResult {
        // Permission is checked first, so without CALL_PHONE no Telecom lookup happens.
        if (!hasCallPermission(context)) return PlaceCallResult.MissingPermission
        val telecom = context.getSystemService(TelecomManager::class.java)
            ?: return PlaceCallResult.Unavailable
        val uri = Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null)
        val extras = Bundle().apply {
            line?.let { putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it.handle) }
        }
        // A throwing placeCall maps to Unavailable and skips the memory write, so only issued
        // requests are remembered.
        return runCatching {
            telecom.placeCall(uri, extras)
            // Remember the line this call was placed on, with its display label, once the
            // Telecom request was issued.
            line?.let {
                // The handle's id is what activeLabel and historyLabel later compare against the
                // live and logged account ids.
                OutgoingLineMemory.record(
                    accountId = it.handle.id,
                    label = LineDisplayFormatter.label(it.label, it.slotIndex),
                    atMillis = System.currentTimeMillis(),
                )
            }
            PlaceCallResult.Placed
        }.getOrDefault(PlaceCallResult.Unavailable)
    }
}
