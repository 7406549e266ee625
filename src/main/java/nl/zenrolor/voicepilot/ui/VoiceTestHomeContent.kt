/*
 * Renders a test card for voice delivery whose state lives in caller-owned MutableState and
 * MutableIntState parameters. Tapping the button launches a coroutine on the given scope that
 * marks busy, clears earlier results, delivers one test payload, then stores the returned lines,
 * clears busy and bumps refreshTick. The button's enabled flag and label, and the result list
 * below it, all read those same states, so each write in the coroutine recomposes this card.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zenrolor.voicepilot.voip.VoiceDeliveryReport

/**
 * Test-only card content for the voice delivery channel: shows whether a Voice-client is
 * registered, offers a button to deliver a test call to this device while paired and not busy,
 * and lists the per-line delivery results with a summary.
 */
@Composable
internal fun ColumnScope.VoiceTestHomeContent(
    clientId: String?,
    paired: Boolean,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    deliveryLines: MutableState<List<VoiceDeliveryReport.Line>?>,
    refreshTick: MutableIntState,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = "Voice-afleverkanaal",
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = if (clientId != null) "Client geregistreerd." else "Nog geen Voice-client geregistreerd.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = "Deze testflow vraagt GEEN standaard-telefoonapp en GEEN call screening.",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = VoiceTestIdentity.NOT_PROVEN,
            style = MaterialTheme.typography.bodySmall,
        )
        // Enabled only when paired and idle: paired=true with busy=false gives true, while
        // busy=true disables it during a delivery.
        val online = paired && !busy.value
        Button(
            onClick = {
                scope.launch {
                    // Set before any other step, so the button flips to its busy label and is
                    // disabled while the delivery runs.
                    busy.value = true
                    val title = VoiceTestIdentity.TITLE
                    // Nulling the results makes the let block below skip, hiding stale lines until
                    // the new outcome arrives.
                    deliveryLines.value = null
                    // Each tap gets its own jti from a fresh random UUID; the same title feeds
                    // both title and voiceTitle.
                    val outcome = VoiceDeliverPusher.deliver(
                        jti = "voice-test-${UUID.randomUUID()}",
                        payload = VoiceDeliveryPayload(
                            title = title,
                            voiceTitle = title,
                            spoken = VoiceTestIdentity.SPOKEN,
                        ),
                    )
                    deliveryLines.value = outcome.lines
                    busy.value = false
                    // Each completed delivery adds one, letting code that reads the counter react
                    // to a finished test.
                    refreshTick.intValue += 1
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = online,
        ) {
            if (busy.value) {
                Text("Bezig…")
            } else {
                Text("Test: bel deze telefoon")
            }
        }
        // One line per delivery result, failures in the error color, then a summary.
        deliveryLines.value?.let { lines ->
            for (line in lines) {
                // Only Failed lines use the error color; every other state uses onSurface.
                val color = if (line.state is VoiceDeliveryReport.State.Failed) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
                Text(text = line.render(), color = color, style = MaterialTheme.typography.bodySmall)
            }
            Text(
                text = VoiceDeliveryReport.summary(lines),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
