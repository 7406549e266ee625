/*
 * Asks the supplied launcher for the READ_CALL_LOG permission on each invoke.
 */
package nl.zenrolor.voicepilot.ui

import android.Manifest

private class RequestCallLogPermission(
    private val callLogLauncher: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = callLogLauncher(Manifest.permission.READ_CALL_LOG)
}
