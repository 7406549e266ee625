/*
 * Clears the rename target before launching the coroutine, then runs renameRoute off the main
 * thread and stores its error.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.zenrolor.voicepilot.net.VoiceAccessDto

/** Renames this line, shows any resulting error and reloads. */
internal class ContactCardRenameHandler(
  private val scope: CoroutineScope,
  private val renameTarget: MutableState<VoiceAccessDto?>,
  private val id: String,
  private val routeError: MutableState<String?>,
  private val reload: MutableState<Int>,
) : (String) -> Unit {
  override fun invoke(label: String) {
    setRenameTarget(renameTarget, null)
    scope.launch {
      val error = withContext(Dispatchers.IO) { renameRoute(id, label) }
      setRouteError(routeError, error)
      // Adding one to the current count gives the state a new value on every rename, so readers of
      // the counter see a change each time.
      setReloadCount(reload, reloadCount(reload) + 1)
    }
  }
}
