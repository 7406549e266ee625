/*
 * Calls openPilotSettings on each invoke and writes its result into notice, overwriting the
 * previous one.
 */
package nl.zenrolor.voicepilot.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal class OpenPilotSettings(
    private val context: Context,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        notice.value = openPilotSettings(context)
    }
}
