package nl.zenrolor.voicepilot.ui

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import nl.zenrolor.voicepilot.telecom.LineObserver

/**
 * Manages `RoleManager.ROLE_DIALER` (`android.app.role.DIALER`), which lets the user
 * choose zenroLor as the default phone app through the system role dialog.
 */
object DialerRole {
    /**
     * This code comes back in onActivityResult and must not collide with other request codes in
     * the same activity.
     */
    const val REQUEST_CODE = 4711

    /** Whether zenroLor currently holds the dialer role. */
    fun isHeld(context: Context): Boolean = isRoleHeld(context, RoleManager.ROLE_DIALER)

    /** Whether the device offers the dialer role to applications. */
    fun isAvailable(context: Context): Boolean =
        isRoleAvailable(context, RoleManager.ROLE_DIALER)

    /** Requests the dialer role; no-op if the role is unavailable. */
    fun request(activity: Activity) {
        // Silent when the role is unavailable; the caller gets no signal, so check isAvailable
        // first if feedback is needed.
        requestRole(activity, RoleManager.ROLE_DIALER, REQUEST_CODE)
    }
}

/** Current role and default-dialer status. */
fun observeRoleStatus(context: Context): PilotRoleStatus =
    PilotRoleStatus(
        dialerRoleHeld = DialerRole.isHeld(context),
        defaultDialerPackage = LineObserver.isDefaultDialer(context),
        screeningRoleHeld = CallScreeningRole.isHeld(context),
        screeningRoleAvailable = CallScreeningRole.isAvailable(context),
    )

/**
 * Shared role check: a missing role manager, an unavailable role, or a role that is
 * not held all yield `false`.
 */
internal fun isRoleHeld(context: Context, role: String): Boolean {
    // isRoleAvailable is checked first so an unavailable role always reports false.
    val rm = context.getSystemService(RoleManager::class.java) ?: return false
    return rm.isRoleAvailable(role) && rm.isRoleHeld(role)
}

/**
 * False when the RoleManager system service is absent, as in isRoleHeld.
 */
internal fun isRoleAvailable(context: Context, role: String): Boolean {
    val rm = context.getSystemService(RoleManager::class.java) ?: return false
    return rm.isRoleAvailable(role)
}

/** Opens the system request dialog for [role]; delivers [requestCode] to the
 *  activity's `onActivityResult`. */
internal fun requestRole(activity: Activity, role: String, requestCode: Int) {
    // No dialog is started when RoleManager is missing or the role is unavailable, so no result
    // reaches onActivityResult.
    val rm = activity.getSystemService(RoleManager::class.java) ?: return
    if (!rm.isRoleAvailable(role)) return
    val intent = rm.createRequestRoleIntent(role)
    // startActivityForResult is deprecated but still delivers requestCode to the activity.
    @Suppress("DEPRECATION")
    activity.startActivityForResult(intent, requestCode)
}
