/*
 * Wraps the generic role helpers for the call-screening role, using one fixed request code so the
 * activity result can be matched.
 */
package nl.zenrolor.voicepilot.ui

import android.app.Activity
import android.content.Context

object CallScreeningRole {
    const val REQUEST_CODE: Int = 4_712

    fun isHeld(context: Context): Boolean =
        isRoleHeld(context, "android.app.role.CALL_SCREENING")

    fun isAvailable(context: Context): Boolean =
        isRoleAvailable(context, "android.app.role.CALL_SCREENING")

    fun request(activity: Activity) =
        requestRole(activity, "android.app.role.CALL_SCREENING", REQUEST_CODE)
}
