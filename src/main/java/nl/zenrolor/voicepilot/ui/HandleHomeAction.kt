/*
 * Passes a HomeAction to openWeb and stores its result in notice, replacing any earlier value.
 */
package nl.zenrolor.voicepilot.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal class HandleHomeAction(
    private val context: Context,
    private val notice: MutableState<String?>,
) : (HomeAction) -> Unit {
    override fun invoke(action: HomeAction) {
        // A null result clears the previous notice, because the value is overwritten on every
        // call.
        notice.value = openWeb(context, action)
    }
}
