/*
 * Runs a manual sync when invoked as a callback. It logs two events about the observed lines, then
 * starts a server check in the caller's scope. It reports progress through shared Compose state: a
 * busy flag, a message and a refresh counter.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.events.BridgeStage
import nl.zenrolor.voicepilot.events.VoiceLabEventType
import nl.zenrolor.voicepilot.policy.SyncTrigger
import nl.zenrolor.voicepilot.telecom.ObservedLine

internal class PilotHomeManualSyncAction(
    private val lines: List<ObservedLine>,
    private val isDefaultDialer: Boolean,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val syncMessage: MutableState<String?>,
    private val refreshTick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Both events are emitted synchronously on each call, before the check starts, even while
        // an earlier check is still running.
        ZenrolorApp.events.emit(
            VoiceLabEventType.DeviceCapabilityReport,
            BridgeStage.Capability,
            mapOf(
                "line_count" to lines.size,
                "default_dialer" to isDefaultDialer,
                "screening_supported" to true,
            ),
        )
        ZenrolorApp.events.emit(
            VoiceLabEventType.DualSimReachabilityResult,
            BridgeStage.Result,
            mapOf(
                "lines_detected" to lines.size,
                "observed" to true,
            ),
        )
        busy.value = true
        syncMessage.value = null
        scope.launch {
            // Any exception thrown by the check becomes a fixed failure text instead of escaping
            // the coroutine.
            syncMessage.value = runCatching {
                performServerCheck(
                    lines = lines,
                    dialerHeld = isDefaultDialer,
                    trigger = SyncTrigger.MANUAL,
                )
            }.getOrElse { "Verbinden mislukt: onbekende fout." }
            busy.value = false
            // Incremented only after busy is cleared, so observers of the counter see the finished
            // state.
            refreshTick.intValue += 1
        }
    }
}
