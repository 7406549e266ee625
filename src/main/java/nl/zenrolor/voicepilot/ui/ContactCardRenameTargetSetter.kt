/*
 * Wraps the rename target state as a callback that stores the given line; the clearer sets it back
 * to null.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState
import nl.zenrolor.voicepilot.net.VoiceAccessDto

/** Opens the route-rename dialog for this line. */
internal class ContactCardRenameTargetSetter(
  private val renameTarget: MutableState<VoiceAccessDto?>,
) : (VoiceAccessDto) -> Unit {
  override fun invoke(line: VoiceAccessDto) {
    setRenameTarget(renameTarget, line)
  }
}
