/*
 * Callback that sets the contact picker state to true when invoked.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

internal class ContactPickerOpen(
    private val picker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setContactPicker(picker, true)
    }
}
