package nl.zenrolor.voicepilot.ui

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context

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
