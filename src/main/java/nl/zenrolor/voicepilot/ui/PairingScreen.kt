/*
 * Jetpack Compose pairing screen and the suspend routine behind it. PairingCard keeps the typed
 * code and its busy, message and connected state, and its button launches performPairing.
 * performPairing checks the code format, redeems the code off the main thread with a description
 * from describeDevice, stores the returned credentials through ZenrolorApp.instance.pair, then
 * tries a policy sync, a transport flush and push-token registration. The PairingOutcome it
 * returns tells the card whether to clear the field, what message to show and whether to call
 * onPaired. parsePairingQr turns prefixed QR text into a validated code for the same flow.
 */
package nl.zenrolor.voicepilot.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.DeviceDescription
import nl.zenrolor.voicepilot.net.PairingClient
import nl.zenrolor.voicepilot.net.PairingResult
import nl.zenrolor.voicepilot.policy.DeviceBinding
import nl.zenrolor.voicepilot.policy.SyncResult
import nl.zenrolor.voicepilot.policy.SyncTrigger
import nl.zenrolor.voicepilot.voip.registerPushToken

/**
 * Prefix that marks a scanned QR code as carrying a zenroLor pairing code.
 */
const val PAIRING_QR_PREFIX = "zenrolor-pair:"

/**
 * Pairing form whose only link outward is onPaired, which is called once a pairing attempt reports
 * success.
 */
@Composable
fun PairingCard(onPaired: () -> Unit) {
    // Holds the raw text exactly as typed; normalization happens on every recomposition below, so
    // the field never rewrites what the user sees.
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var connected by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val pairingClient = remember { PairingClient() }
    val context = LocalContext.current
    val deviceBinding = remember { DeviceBinding.get(context) }
    // Recomputed from code on each recomposition; validShape only enables the button, and
    // performPairing checks the format again on its own.
    val normalized = PairingClient.normalizeCode(code)
    val validShape = PairingClient.isValidCodeFormat(normalized)

    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "Dit toestel koppelen",
                style = MaterialTheme.typography.titleMedium,
            )
            // busy and connected each add their own status box, so the spinning box shows only
            // while a request is running and the CONNECTED box stays after success.
            if (busy) {
                VerificationStatusBox(
                    title = "Koppelen controleren",
                    subtitle = "We controleren de code bij zenroLor",
                    spinning = true,
                )
            }
            if (connected) {
                VerificationStatusBox(
                    title = "CONNECTED",
                    subtitle = "Dit toestel is gekoppeld aan je zenroLor-account",
                    spinning = false,
                )
            }
            Text(
                text = "Maak in zenroLor (Voice Lab \u2192 Instellingen) een koppelcode aan en voer die hier in. De code is eenmalig en verloopt na 10 minuten.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Disabled while busy, so the code cannot change mid-request; the captured normalized
            // value is what gets sent.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
                label = { Text("Koppelcode") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            )
            Button(
                modifier = Modifier.fillMaxWidth(),
                enabled = validShape && !busy,
                onClick = {
                    scope.launch {
                        // Clears the previous attempt's message so an old error is not shown next
                        // to the spinner.
                        message = null
                        busy = true
                        val outcome = performPairing(
                            binding = deviceBinding,
                            normalized = normalized,
                        )
                        // Reset before applying the outcome, so both the button and the field are
                        // enabled again on every path, success included.
                        busy = false
                        // The field is cleared only when the server has used up the code; after a
                        // format or network failure the user can edit and retry the same text.
                        if (outcome.codeConsumed) {
                            code = ""
                        }
                        message = outcome.message
                        // connected is never reset here, so the CONNECTED box stays for the life
                        // of this composition.
                        if (outcome.paired) {
                            connected = true
                            onPaired()
                        }
                    }
                },
            ) {
                Text(
                    if (busy) {
                        "Bezig met koppelen\u2026"
                    } else {
                        "Koppelen"
                    },
                )
            }
            message?.let {
                Text(text = it, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * bindingId is passed through unchanged and may be null; the brand and model fields get the raw
 * Build values, not the joined label.
 */
fun describeDevice(bindingId: String?): DeviceDescription {
    // Manufacturer and model joined, or "Android" when both are missing.
    val name = listOfNotNull(Build.MANUFACTURER, Build.MODEL).joinToString(" ").ifBlank { "Android" }
    return DeviceDescription(
        label = name,
        bindingId = bindingId,
        brand = Build.MANUFACTURER,
        model = Build.MODEL,
        osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        appVersion = "0.8.10-test",
        bridgeVersion = "1",
    )
}

/** User-facing meaning of a pairing failure code. */
fun describePairingFailure(code: String): String =
    when (code) {
        "invalid_code" -> "Deze code klopt niet."
        "already_used" -> "Deze code is al gebruikt."
        "expired" -> "De code is verlopen. Maak in zenroLor een nieuwe aan."
        "not_in_pilot" -> "Dit account doet niet (meer) mee aan de pilot."
        "rate_limited" -> "Te veel pogingen. Probeer het over een minuut opnieuw."
        "network_error" -> "Geen verbinding met zenroLor."
        else -> "Koppelen mislukt."
    }

/**
 * Status row in which a 72dp circular badge holds the icon and, when spinning, a progress ring of
 * the same size drawn on top so it circles the icon.
 */
@Composable
fun VerificationStatusBox(title: String, subtitle: String?, spinning: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(12.dp))
            .background(Color.White, RoundedCornerShape(12.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .background(ZenrolorBlue.copy(alpha = 0.1f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.VerifiedUser,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = ZenrolorBlue,
            )
            if (spinning) {
                CircularProgressIndicator(
                    modifier = Modifier.size(72.dp),
                    color = ZenrolorBlue.copy(alpha = 0.4f),
                    strokeWidth = 4.dp,
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // With a null subtitle only the title line is shown.
            subtitle?.let {
                Text(
                    text = it,
                    color = Color(0xFF64748B),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Returns paired, codeConsumed and message in that positional order, as the calls below use them;
 * the card relies on codeConsumed to decide whether to clear input.
 */
suspend fun performPairing(binding: String?, normalized: String?): PairingOutcome {
    // The nullable parameter is checked first, so a bad or null code fails locally with neither
    // flag set and no network call.
    if (!PairingClient.isValidCodeFormat(normalized)) {
        return PairingOutcome(false, false, describePairingFailure("invalid_code"))
    }
    val description = describeDevice(binding)
    // Any exception from redeem, not only I/O errors, is turned into a network_error failure with
    // null credentials.
    val (result, credentials) = withContext(Dispatchers.IO) {
        runCatching {
            // The server base comes from the zenrolor.server system property, with a built-in
            // default when it is unset.
            PairingClient().redeem(System.getProperty("zenrolor.server", "https://pairing-backend.example"), normalized, description)
        }.getOrElse { PairingResult.Failure("network_error") to null }
    }
    // A Paired result without credentials also counts as failure; a non-Failure result then yields
    // code unknown, which describePairingFailure maps to its generic message.
    if (result !is PairingResult.Paired || credentials == null) {
        val code = (result as? PairingResult.Failure)?.code ?: "unknown"
        return PairingOutcome(false, false, describePairingFailure(code))
    }
    // If storing credentials fails, the attempt is reported as not paired but with the code
    // consumed, so the card clears the field.
    if (!ZenrolorApp.instance.pair(credentials)) {
        // The code has already been consumed by the server at this point.
        return PairingOutcome(
            false,
            true,
            "Koppelen is op dit toestel niet gelukt: de beveiligde opslag weigerde. De code is inmiddels gebruikt \u2014 maak in zenroLor een nieuwe koppelcode aan.",
        )
    }
    // The three follow-up steps share one runCatching: if sync throws, the flush and token
    // registration are skipped, and a throw in any of them gives false even after a successful
    // sync.
    val synced = withContext(Dispatchers.IO) {
        runCatching {
            val result = ZenrolorApp.sync.sync(SyncTrigger.PAIRING)
            ZenrolorApp.transport.flush()
            PushToken.current()?.let { registerPushToken(it) }
            // Only Updated or Unchanged count as synced; any other SyncResult gives false.
            result is SyncResult.Updated || result is SyncResult.Unchanged
        }.getOrDefault(false)
    }
    // Pairing is reported as successful even when the follow-up failed; the message is null only
    // on full success, so the card then shows no text.
    return PairingOutcome(
        true,
        true,
        if (!synced) "Toestel gekoppeld, maar beleid ophalen is nog niet gelukt." else null,
    )
}

/** Extracts a valid pairing code from scanned QR content, or null if it is not one. */
fun parsePairingQr(raw: String?): String? {
    // Null input gives null; surrounding whitespace is trimmed before the prefix check.
    val value = raw?.trim() ?: return null
    // startsWith is case-sensitive, so a prefix in different letter case is rejected.
    if (!value.startsWith(PAIRING_QR_PREFIX)) {
        return null
    }
    // For example "  zenrolor-pair:XYZ " becomes "XYZ" before normalizeCode; the result is
    // returned only if isValidCodeFormat accepts it, otherwise null.
    val code = PairingClient.normalizeCode(value.removePrefix(PAIRING_QR_PREFIX))
    return code.takeIf { PairingClient.isValidCodeFormat(it) }
}
