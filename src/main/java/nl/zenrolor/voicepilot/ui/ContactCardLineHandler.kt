package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.zenrolor.voicepilot.net.VoiceAccessDto

/** Runs the route action for this line off the main thread, shows its error and reloads. */
internal class ContactCardLineHandler(
  private val scope: CoroutineScope,
  private val routeError: MutableState<String?>,
  private val reload: MutableState<Int>,
) : (VoiceAccessDto) -> Unit {
  override fun invoke(line: VoiceAccessDto) {
    // A line without an id has nothing to route, so the tap is ignored and no reload happens.
    val id = line.id ?: return
    scope.launch {
      // The route call runs on the IO dispatcher; the state updates after it run back on the
      // scope's dispatcher.
      val error = withContext(Dispatchers.IO) { routeErrorFor(id) }
      setRouteError(routeError, error)
      // Bumping the counter, not setting a fixed value, makes every finished action trigger a
      // reload.
      setReloadCount(reload, reloadCount(reload) + 1)
    }
  }
}
