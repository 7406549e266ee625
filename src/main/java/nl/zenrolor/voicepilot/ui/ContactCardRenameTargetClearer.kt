/*
 * Wraps the rename target state as a no-argument callback that sets it back to null.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState
import nl.zenrolor.voicepilot.net.VoiceAccessDto

/** Closes the route-rename dialog. */
internal class ContactCardRenameTargetClearer(
  private val renameTarget: MutableState<VoiceAccessDto?>,
) : () -> Unit {
  override fun invoke() {
    setRenameTarget(renameTarget, null)
  }
}
