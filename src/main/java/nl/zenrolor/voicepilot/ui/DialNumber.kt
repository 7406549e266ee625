/*
 * Wraps dialFromHome as a String callback, binding the launcher, context and shared state holders
 * once, so callers pass only the raw number.
 */
package nl.zenrolor.voicepilot.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import nl.zenrolor.voicepilot.phone.CallableLine

internal class DialNumber(
    private val callLauncher: (String) -> Unit,
    private val context: Context,
    private val callGranted: MutableState<Boolean>,
    private val selectedLine: MutableState<CallableLine?>,
    private val notice: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(rawNumber: String) {
        dialFromHome(
            callLauncher = callLauncher,
            context = context,
            callGranted = callGranted,
            selectedLine = selectedLine,
            notice = notice,
            rawNumber = rawNumber,
        )
    }
}
