package nl.zenrolor.voicepilot.telecom

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/**
 * Detects which line (subscription) a call uses, from the platform's
 * telephony and Telecom data.
 */
object LineObserver {

    // Matches a numeric account id against the known subscription ids.
    fun resolve(accountId: String?, knownSubscriptions: List<ObservedLine>): ObservedLine {
        // Null, empty or whitespace-only ids give UNKNOWN rather than a guess.
        if (accountId.isNullOrBlank()) return ObservedLine.UNKNOWN
        // Only numeric ids match, so " 2 " finds subscription 2 while a non-numeric handle id
        // gives UNKNOWN.
        val parsed = accountId.trim().toIntOrNull() ?: return ObservedLine.UNKNOWN
        // The match is copied with known set to true even if the list entry was not marked known.
        return knownSubscriptions.firstOrNull { it.subscriptionId == parsed }?.copy(known = true)
            ?: ObservedLine.UNKNOWN
    }

    fun hasPhoneStatePermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED

    /** Currently-active subscriptions, requiring READ_PHONE_STATE. Empty (not an error) when denied. */
    fun activeLines(context: Context): List<ObservedLine> =
        activeSubscriptions(context).map { it.toLine() }

    fun activeSubscriptions(context: Context): List<SubscriptionEvidence> {
        // Without permission the result is empty, which callers must treat as no evidence, not as
        // no SIM.
        if (!hasPhoneStatePermission(context)) return emptyList()
        val sm = context.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        // The permission can be revoked between the check and the read, so a SecurityException
        // also yields an empty list.
        return try {
            @Suppress("DEPRECATION")
            sm.activeSubscriptionInfoList.orEmpty().map { info ->
                SubscriptionEvidence(
                    subscriptionId = info.subscriptionId,
                    slotIndex = info.simSlotIndex,
                    carrierName = info.carrierName?.toString(),
                    iccId = runCatching { info.iccId }.getOrNull()
                        ?.takeIf { it.isNotBlank() },
                    // The number is often unknown; blank or failing reads become null.
                    number = runCatching { info.number }.getOrNull()
                        ?.takeIf { it.isNotBlank() },
                    embedded = runCatching { info.isEmbedded }.getOrNull(),
                )
            }
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    /**
     * Collects what the platform tells about a Telecom account: the
     * telephony subscription id (API 30+, invalid ids dropped), the
     * handle id and the account's own address. Failing reads become null.
     */
    fun evidenceForAccount(
        context: Context,
        handle: PhoneAccountHandle?,
    ): ScreeningLineEvidence {
        if (handle == null) return ScreeningLineEvidence()
        // TelephonyManager.getSubscriptionId(PhoneAccountHandle) exists only from API 30; older
        // devices skip this evidence.
        val telephonySubId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                context.getSystemService(TelephonyManager::class.java)
                    ?.getSubscriptionId(handle)
            }.getOrNull()?.takeIf { it != SubscriptionManager.INVALID_SUBSCRIPTION_ID }
        } else null
        // A missing service, missing account or failing read all give a null address instead of
        // throwing.
        val accountAddress = runCatching {
            val telecomAccount = context.getSystemService(TelecomManager::class.java)
                ?.getPhoneAccount(handle)
            telecomAccount?.address?.schemeSpecificPart
        }.getOrNull()
        return ScreeningLineEvidence(
            telephonySubscriptionId = telephonySubId,
            handleId = handle.id,
            phoneAccountAddress = accountAddress,
        )
    }

    /**
     * Resolves the line for an account from its evidence and the active
     * subscriptions (see [LineResolver]).
     */
    fun resolutionForAccount(
        context: Context,
        handle: PhoneAccountHandle?,
    ): LineResolution = LineResolver.resolve(
        evidence = evidenceForAccount(context, handle),
        subscriptions = activeSubscriptions(context),
    )

    /** Line only — see [resolutionForAccount] for the full resolution. */
    fun resolveForAccount(
        context: Context,
        handle: PhoneAccountHandle?,
    ): ObservedLine = resolutionForAccount(context, handle).line

    /**
     * True only while this package holds the default dialer role; a missing Telecom service counts
     * as not default.
     */
    fun isDefaultDialer(context: Context): Boolean {
        val tm = context.getSystemService(TelecomManager::class.java) ?: return false
        return tm.defaultDialerPackage == context.packageName
    }
}

/** Line key for a resolved subscription. */
fun lineKeyForSubscription(subscriptionId: Int): String = "sub:$subscriptionId"
