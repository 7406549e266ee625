/*
 * Opens PilotActivity with an explicit intent built from the stored context on each call.
 */
package nl.zenrolor.voicepilot.ui

import android.content.Context
import android.content.Intent

internal class StartPilotActivity(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(context, PilotActivity::class.java))
    }
}
