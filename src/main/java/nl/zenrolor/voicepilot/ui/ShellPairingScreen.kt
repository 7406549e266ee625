/*
 * Lets the user pair this device by scanning a QR code or typing a pairing code. Both paths end in
 * the local `redeem`, which hands the code and the device binding to `performPairing`. All screen
 * state lives in remembered Compose state: `redeeming` blocks overlapping attempts and disables
 * the controls, `paired` hides the controls and shows the connected banner, and `statusText` holds
 * the latest message. A failed scan switches to manual entry. A successful pairing shows the
 * banner for 1.2 s before `onPaired` is called.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.zenrolor.voicepilot.net.PairingClient
import nl.zenrolor.voicepilot.policy.DeviceBinding

// Shell pairing screen: scan the pairing QR or type the pairing code; once the
// code is accepted the screen shows the connected state and calls [onPaired].
@Composable
fun ShellPairingScreen(
    onPaired: () -> Unit,
) {
    val context = LocalContext.current
    // This scope is tied to this composition, so a pairing coroutine is cancelled if the screen
    // leaves composition. If that happens during the post-success delay, `onPaired` is never
    // reached.
    val scope = rememberCoroutineScope()
    // Per-install device binding, sent along with every pairing attempt.
    val deviceId = remember { DeviceBinding.get(context) }

    var manualMode by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    // Set before the coroutine launches and cleared once `performPairing` returns. It both blocks
    // re-entry into `redeem` and disables the buttons and the text field.
    var redeeming by remember { mutableStateOf(false) }
    // Only ever set to true here and never reset, so after success the scan and manual controls
    // stay removed for the life of this composition.
    var paired by remember { mutableStateOf(false) }
    // Null means nothing is shown. Each new redeem or scan clears it first, so an old error never
    // sits next to a new attempt.
    var statusText by remember { mutableStateOf<String?>(null) }

    // Single pairing path for both the scan and the manual entry.
    // After a success (or an already-consumed code) the code field is cleared;
    // on success the connected state is shown briefly before [onPaired].
    fun redeem(raw: String) {
        // Any call made while a request is in flight, or after success, is dropped without a
        // message. For example, a scan result that arrives during a manual redeem is ignored.
        if (redeeming || paired) return
        // Raised before `launch` rather than inside the coroutine, so a second call in the same
        // frame already sees the guard.
        redeeming = true
        statusText = null
        scope.launch {
            val outcome = performPairing(binding = deviceId, normalized = raw)
            redeeming = false
            statusText = outcome.message
            // A consumed code is cleared even when pairing failed, so the user cannot resubmit it.
            // Any other failure keeps the typed code for correction.
            if (outcome.paired || outcome.codeConsumed) code = ""
            if (outcome.paired) {
                paired = true
                delay(1200) // let the success-check state flash before routing
                // Runs only after the banner delay, so the caller never sees the pairing as
                // finished before the connected state has been shown.
                onPaired()
            }
        }
    }

    // ML Kit code scanner; falls back to manual entry when scanning fails.
    fun scan() {
        statusText = null
        // Restricting the scanner to QR format keeps other barcode types from being reported as
        // results.
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        GmsBarcodeScanning.getClient(context, options).startScan()
            .addOnSuccessListener { barcode ->
                val parsed = parsePairingQr(barcode.rawValue)
                // `parsePairingQr` returns null when the scanned value is not a pairing QR. That
                // case shows a message and does not call `redeem`.
                if (parsed == null) {
                    statusText = "Dit is geen zenroLor-koppelcode. Scan de QR op de koppelpagina."
                } else {
                    // The parsed value goes straight to `redeem`, so the same in-flight and
                    // already-paired guards apply as for manual entry.
                    redeem(parsed)
                }
            }
            .addOnFailureListener {
                statusText = "Scannen lukt niet op dit toestel. Vul de code in."
                // Opening manual mode on failure puts the code field on screen at once, so the
                // user does not have to toggle it.
                manualMode = true
            }
    }

    // The background is fixed to white instead of coming from the theme colour scheme.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.White,
    ) {
        // Vertical scrolling keeps the lower controls and captions reachable on short screens or
        // with the keyboard open. The 16 dp spacing applies between every child.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Branded header: shield icon + headline + description.
            Spacer(Modifier.height(24.dp))
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .background(ZenrolorBlue.copy(alpha = 0.1f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.VerifiedUser,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = ZenrolorBlue,
                )
            }
            Text(
                text = "Koppel dit toestel",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = "Open op je computer koppeling.example \u2192 Voice Lab \u2192 Android-toestel koppelen en maak een koppelcode. Scan de QR of vul de code hier in. De code is eenmalig en 10 minuten geldig.",
                color = Color(0xFF64748B),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Inline verification status: progress while redeeming, banner once connected.
            when {
                // `paired` is tested first, so the connected banner takes priority. When neither
                // flag is set, no status box is drawn.
                paired -> VerificationStatusBox(
                    title = "CONNECTED",
                    subtitle = "Dit toestel is gekoppeld aan je zenroLor-account",
                    spinning = false,
                )
                redeeming -> VerificationStatusBox(
                    title = "Koppelen controleren",
                    subtitle = "We controleren de code bij zenroLor",
                    spinning = true,
                )
            }

            // The whole input area disappears once paired, which leaves only the banner and
            // captions.
            if (!paired) {
                // Primary scan button.
                Button(
                    onClick = { scan() },
                    enabled = !redeeming,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                ) { Text("Scan koppelcode", fontWeight = FontWeight.SemiBold) }

                // Manual fallback. Toggles the code input field.
                OutlinedButton(
                    onClick = { manualMode = !manualMode },
                    enabled = !redeeming,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                ) {
                    Text(text = "Code handmatig invullen")
                }

                // The field and the Koppel button exist only in manual mode. Toggling manual mode
                // off hides them, but `code` keeps its value.
                if (manualMode) {
                    // Recomputed from `code` on every recomposition, so the button's enabled state
                    // tracks each keystroke.
                    val cleaned = PairingClient.normalizeCode(code)
                    // An edit that would make the text longer than 12 characters is rejected whole
                    // rather than truncated, so the previous value stays; a 20-character paste
                    // changes nothing. Accepted text is uppercased, so typing "ab" stores "AB".
                    OutlinedTextField(
                        value = code,
                        onValueChange = { if (it.length <= 12) code = it.uppercase() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !redeeming,
                        label = { Text("Koppelcode") },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                        singleLine = true,
                    )
                    // This submits the normalized `cleaned` value, not the raw field text. The
                    // button is enabled only when that value passes `isValidCodeFormat` and no
                    // request is running.
                    Button(
                        onClick = { redeem(cleaned) },
                        enabled = !redeeming && PairingClient.isValidCodeFormat(cleaned),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Koppel") }
                }
            }

            // Status / error message.
            statusText?.let { msg ->
                Text(
                    text = msg,
                    color = Color(0xFFDC2626),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }

            // Tiny env caption: tells the tester which env they hit and which
            // backend is authoritative.
            val baseUrlLabel = remember {
                // Because `remember` has no keys, the label is computed once per composition. A
                // null base URL shows the fallback text.
                ZenrolorWeb.baseUrl() ?: "niet geconfigureerd"
            }
            // This caption is always shown, whether or not pairing succeeded, and sits below the
            // status message.
            Text(
                text = "Testbuild · omgeving: $baseUrlLabel · backend: live zenroLor",
                color = Color(0xFF94A3B8),
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}
