/*
 * Starts PilotActivity from the given context with a plain intent carrying no extras when invoked.
 */
package nl.zenrolor.voicepilot.ui

import android.content.Context
import android.content.Intent

/**
 * Opens [PilotActivity] without passing any extras.
 */
internal class OpenPilotAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(context, PilotActivity::class.java))
    }
}
