/*
 * Hosts the pilot app's single Compose screen, which shows pairing, the contact and phone-state
 * permissions, the dialer and call-screening roles, the observed SIM lines, the local voice-policy
 * cache and the event transport queue as cards. Almost every value is read inside remember keyed
 * on one shared integer tick, and every action that changes state increments that tick so that all
 * cards read their sources again. Server work goes through performServerCheck on the IO
 * dispatcher. It reports capabilities, syncs the policy, books the outcome in ServerRoundtripLog
 * and tries to flush the transport queue, and it returns a summary that lands in one shared
 * message line. The inline coroutine buttons set a busy flag that disables the other buttons gated
 * on it until they finish.
 */
package nl.zenrolor.voicepilot.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telecom.TelecomManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.events.BridgeStage
import nl.zenrolor.voicepilot.events.FlushResult
import nl.zenrolor.voicepilot.events.VoiceLabEventType
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.CapabilityReport
import nl.zenrolor.voicepilot.net.PilotConnection
import nl.zenrolor.voicepilot.net.PilotConnectionState
import nl.zenrolor.voicepilot.net.ServerRoundtripLog
import nl.zenrolor.voicepilot.policy.PolicyCacheState
import nl.zenrolor.voicepilot.policy.SyncResult
import nl.zenrolor.voicepilot.policy.SyncTrigger
import nl.zenrolor.voicepilot.telecom.LineObserver
import nl.zenrolor.voicepilot.telecom.LocalContactLookup
import nl.zenrolor.voicepilot.telecom.ObservedLine

/** Compose-host voor de pilot-UI. */
class PilotActivity : ComponentActivity() {
    /**
     * Only hands control to Compose; all screen state lives in PilotHome, not in the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge lets content draw behind the system bars. The Scaffold's safeDrawing insets
        // keep the cards clear of them.
        enableEdgeToEdge()
        setContent { ZenrolorTheme { PilotHome() } }
    }
}

/** Hoofdscherm van de pilot-app. */
@Composable
internal fun PilotHome() {
    // The Compose context is used both as the Context for the lookups and, via a safe cast, as the
    // activity for the role requests.
    val context = LocalContext.current
    // This is null when the context is not a ComponentActivity. The role buttons below then stay
    // disabled, and their clicks do nothing.
    val activity = context as? ComponentActivity

    // State objects are kept for PilotHomeManualSyncAction, which writes them directly.
    val refreshTickState = remember { mutableIntStateOf(0) }
    // Incrementing this tick invalidates every remember keyed on it, including those inside
    // ConnectionCard and PilotModeBanner, which receive it as a parameter.
    var refreshTick by refreshTickState
    val syncMessageState = remember { mutableStateOf<String?>(null) }
    var syncMessage by syncMessageState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val scope = rememberCoroutineScope()

    // READ_PHONE_STATE nodig voor de lokale lijnwaarneming.
    var phoneStateGranted by remember { mutableStateOf(LineObserver.hasPhoneStatePermission(context)) }
    // The callback stores the result and bumps the tick, so the role status and the observed lines
    // are read again with the new permission.
    val phoneStateLauncher = rememberLauncherForPermission { granted ->
        phoneStateGranted = granted
        refreshTick++
    }

    // Role status is recomputed only when the tick changes. A role granted through the request
    // buttons therefore shows up at the next tick, for example after Status vernieuwen.
    val roleStatus = remember(refreshTick) { observeRoleStatus(context) }
    // The server check receives only the default-dialer-package flag, not inCallReady, which also
    // requires the dialer role.
    val dialerHeld = roleStatus.defaultDialerPackage

    // Lokale waarneming, opnieuw uit te voeren na (de)toestemming.
    val lines = remember(refreshTick, phoneStateGranted) { LineObserver.activeLines(context) }
    // Lokale contact-naam-weergave in het in-call-scherm (alleen lokaal).
    var contactsGranted by remember { mutableStateOf(LocalContactLookup.hasPermission(context)) }
    // Like the phone-state launcher, this flips its flag and bumps the tick. The contacts card and
    // its button then recompose.
    val contactsLauncher = rememberLauncherForPermission { granted ->
        contactsGranted = granted
        refreshTick++
    }

    // Bij start en na wijziging van de telefoonstatus-toestemming: serververbinding controleren
    // en de native bridge melden.
    LaunchedEffect(phoneStateGranted) {
        // The effect is keyed on phoneStateGranted, so it runs at first composition and again
        // whenever that permission changes. It uses the lines list captured by that composition.
        // Any exception becomes a fixed failure text instead of reaching the effect.
        syncMessage = runCatching { performServerCheck(lines, dialerHeld, SyncTrigger.STARTUP) }
            .getOrElse { "Verbinden mislukt: onbekende fout." }
        // The bump happens after the check returns, so ConnectionCard and the policy cards read
        // the roundtrip log and cache that the check just wrote.
        refreshTick++
        ZenrolorApp.events.emit(
            VoiceLabEventType.NativeBridgeConnected,
            BridgeStage.Capability,
            mapOf("platform" to "android", "app_build" to "0.8.10-test"),
        )
    }

    // The safeDrawing insets are handed to the content as inner padding, which the column applies
    // before its own 16 dp.
    Scaffold(
        topBar = { PilotTopBar() },
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .padding(16.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Re-read per tick. When PairingCard reports success through its callback, the tick
            // bump makes this true and the pairing section disappears.
            val paired = remember(refreshTick) { ZenrolorApp.credentials.load() != null }

            // Both cards get the tick so their own remembered reads refresh together with this
            // screen's.
            ConnectionCard(paired, refreshTick)
            PilotModeBanner(refreshTick)

            // Koppelen alleen tonen zolang er geen credentials zijn.
            if (!paired) {
                // This heading, the card and the divider all sit under the same paired check, so
                // they appear and disappear together.
                Text("Koppeling", style = MaterialTheme.typography.titleMedium)
                PairingCard { refreshTick++ }
                HorizontalDivider()
            }

            StatusCard(
                title = "Contactnamen in het gespreksscherm",
                value = if (contactsGranted) "Aan" else "Uit",
                detail = "Alleen lokaal: bij een inkomend gesprek zoekt de app de naam op in jouw " +
                    "eigen contacten. Zonder toestemming zie je het nummer zonder naam. Namen en " +
                    "nummers verlaten dit toestel nooit.",
            )
            // The button is shown only while the permission is missing. Once the launcher reports
            // a grant, contactsGranted turns true and the button leaves the layout.
            if (!contactsGranted) {
                OutlinedButton(
                    onClick = { contactsLauncher(Manifest.permission.READ_CONTACTS) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Contacten toestaan") }
            }

            // Both role cards read the same roleStatus snapshot, so they always agree within one
            // tick.
            Text("Rollen", style = MaterialTheme.typography.titleMedium)
            StatusCard(
                title = "Standaard telefoon-app (ROLE_DIALER)",
                value = if (roleStatus.inCallReady) "Ja" else "Nee",
                detail = "Vereist voor de in-call UI en de carrier-call lifecycle.",
            )
            // The request runs only when an activity is available. The result is not observed
            // here, so the card changes only after a later tick.
            Button(
                onClick = {
                    activity?.let { DialerRole.request(it) }
                },
                modifier = Modifier.fillMaxWidth(),
                // Zonder beschikbare dialerrol of met de rol al actief is de knop inactief.
                enabled = activity != null &&
                    DialerRole.isAvailable(context) &&
                    !roleStatus.inCallReady,
            ) {
                // The same enabled rule covers both the case where the role is already held and
                // the case where it cannot be requested.
                Text("Standaard telefoon-app instellen")
            }

            // The value reads "Ja" exactly when screeningReady is true; the condition is written
            // negated.
            StatusCard(
                title = "Call screening (ROLE_CALL_SCREENING)",
                value = if (!roleStatus.screeningReady) "Nee" else "Ja",
                detail = "Aparte Android-rol. Zonder deze rol bindt Android onze CallScreeningService " +
                    "niet en is er geen pre-ring beslissing. Volgt niet uit de dialerrol.",
            )
            // The button is enabled only when the device offers the screening role, it is not yet
            // held and an activity is present. screeningRoleAvailable comes from
            // observeRoleStatus.
            Button(
                onClick = {
                    activity?.let { CallScreeningRole.request(it) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = activity != null &&
                    roleStatus.screeningRoleAvailable &&
                    !roleStatus.screeningReady,
            ) {
                // Unlike the dialer button, availability is taken from roleStatus rather than from
                // a direct check on CallScreeningRole.
                Text("Call screening instellen")
            }

            // Handmatig alle statuswaarden opnieuw inlezen.
            OutlinedButton(
                onClick = { refreshTick++ },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Status vernieuwen") }

            // The divider separates the role controls from the line section.
            HorizontalDivider()

            // What shows under this heading depends on the permission flag first and on the
            // observed list second.
            Text("Mijn lijnen", style = MaterialTheme.typography.titleMedium)
            // The order of the branches matters. Without phone-state permission the list is
            // treated as unknowable, so the prompt appears instead of the empty-list text.
            when {
                !phoneStateGranted -> {
                    // No lines are listed here, even if the list is non-empty, because lines
                    // observed without permission are not trusted for display.
                    Text("Toestemming voor telefoonstatus ontbreekt; lijnen zijn onbekend.")
                    Button(
                        onClick = { phoneStateLauncher(Manifest.permission.READ_PHONE_STATE) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Toestemming geven") }
                }
                // This branch is reached only with the permission granted but nothing observed. No
                // placeholder line is invented.
                lines.isEmpty() -> {
                    Text(
                        "Geen lijn-informatie beschikbaar — status: unknown. " +
                            "Er wordt niets geraden."
                    )
                }
                else -> {
                    // One card is drawn per observed line, in list order.
                    lines.forEach { line ->
                        val label = line.carrierName ?: "SIM ${line.slotIndex?.let { it + 1 } ?: "?"}"
                        // The value shows the raw zero-based slot, so the line labelled "SIM 1"
                        // reads "slot 0".
                        StatusCard(
                            title = label,
                            value = "slot ${line.slotIndex ?: "?"} · ${line.lineKey ?: "unknown"}",
                            detail = "Lijnsleutel is lokaal; geen nummer, geen ICCID.",
                        )
                    }
                    // This is the manual trigger of the same check the startup effect runs. It
                    // shows "Verbinden…" at once and disables itself through busy until the
                    // coroutine ends.
                    Button(
                        onClick = {
                            busy = true
                            syncMessage = "Verbinden…"
                            scope.launch {
                                // Failures inside the check are turned into one fixed text, just
                                // as at startup.
                                val msg = runCatching {
                                    performServerCheck(lines, dialerHeld, SyncTrigger.MANUAL)
                                }.getOrElse { "Verbinden mislukt: onbekende fout." }
                                // The message is written before the tick bump and busy is cleared
                                // last, so the new text and the refreshed cards appear in the same
                                // recomposition.
                                syncMessage = msg
                                refreshTick++
                                busy = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                    ) { Text("Serververbinding controleren") }
                }
            }

            // The divider separates the lines from the pilot status section.
            HorizontalDivider()

            // The cards in this section describe the screening role and the local policy cache.
            Text("Pilotstatus", style = MaterialTheme.typography.titleMedium)
            // This reads the same screeningReady flag as the role card above, phrased as a pilot
            // outcome instead of a setup step.
            StatusCard(
                title = "Screening",
                value = if (roleStatus.screeningReady) "Screeningrol actief" else "Niet actief",
                detail = if (roleStatus.screeningReady) {
                    "De screeningrol wordt gehouden. Of een carrier daadwerkelijk doorschakelt is " +
                        "hiermee niet bewezen."
                } else {
                    "Geen pre-ring beslissing zolang de screeningrol ontbreekt."
                },
            )
            // Elke niet-FRESH status maakt de uitkomst van een oproep deterministisch FALLBACK.
            val cachePolicy = remember(refreshTick) {
                // The cache status is evaluated against the current time only when the tick
                // changes. A cache that expires while the screen is open keeps showing its old
                // state until the next bump.
                ZenrolorApp.policyProvider.status(System.currentTimeMillis())
            }
            // This is an exhaustive when over PolicyCacheState with no else, so a new state must
            // be added here before it compiles.
            val cacheValue = when (cachePolicy.state) {
                // A FRESH cache without a version number shows just "Vers · v".
                PolicyCacheState.FRESH -> "Vers · v${cachePolicy.policyVersion ?: ""}"
                PolicyCacheState.STALE -> "Verlopen"
                PolicyCacheState.POLICY_CHANGED -> "Verouderd beleid"
                PolicyCacheState.SCHEMA_UNSUPPORTED -> "App-update nodig"
                PolicyCacheState.DISABLED -> "Stilgezet door Nordvale"
                // MISSING is the state to expect after the Wissen button clears the cache.
                PolicyCacheState.MISSING -> "Geen policy gesynchroniseerd"
            }
            // The value is the short state word; the detail adds the counts and what the state
            // means for incoming calls.
            StatusCard(
                title = "Voice-policy (lokale cache)",
                value = cacheValue,
                detail = buildString {
                    // The detail sentences are appended in a fixed order: storage, counts, then
                    // consequence.
                    append("Versleuteld opgeslagen op dit toestel. ")
                    // The counts come from the same status snapshot as the state, so they match
                    // the label.
                    append("${cachePolicy.lineCount} lijn(en), ${cachePolicy.entryCount} regel(s). ")
                    // Only FRESH, SCHEMA_UNSUPPORTED and DISABLED have their own sentence. STALE,
                    // POLICY_CHANGED and MISSING all share the else text.
                    append(
                        when (cachePolicy.state) {
                            // FRESH is the only state here that says screening decides locally
                            // without a network call.
                            PolicyCacheState.FRESH ->
                                "Screening beslist lokaal, zonder netwerkcall."
                            // This case gets its own sentence instead of the generic one.
                            PolicyCacheState.SCHEMA_UNSUPPORTED ->
                                "Beleid is nieuwer dan deze app begrijpt; er wordt niets geraden."
                            // A null disabled reason is shown as "onbekend".
                            PolicyCacheState.DISABLED ->
                                "Reden: ${cachePolicy.disabledReason ?: "onbekend"}. Elke oproep valt " +
                                    "terug op FALLBACK."
                            else ->
                                "Zonder verse policy is de uitkomst deterministisch FALLBACK."
                        },
                    )
                },
            )

            // The two buttons each take half the width through weight(1f).
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The label switches to "Bezig…" while busy. That flag is also set by the other
                // coroutine buttons, so the label can change while another action runs.
                Button(
                    // MANUAL trigger, with the capability and dual-SIM events first.
                    onClick = PilotHomeManualSyncAction(lines, dialerHeld, scope, busyState, syncMessageState, refreshTickState),
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                ) { Text(if (busy) "Bezig…" else "Nu synchroniseren") }
                // Clearing needs no coroutine and ignores busy. The tick bump makes the policy
                // card and the mode banner read the emptied cache.
                OutlinedButton(
                    onClick = {
                        ZenrolorApp.sync.reset()
                        syncMessage = "Voice-policycache gewist."
                        refreshTick++
                    },
                    modifier = Modifier.weight(1f),
                ) { Text("Wissen") }
            }
            // All actions share this single line, and whichever writes last is what the user sees.
            syncMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

            // Queue counters are snapshotted per tick, so they go stale during a background flush
            // until that flush bumps the tick.
            val transport = remember(refreshTick) { ZenrolorApp.transport.status() }
            // The error part appears only when lastErrorCode is non-null, for example "… ·
            // afgevoerd: 0 · laatste fout: 401."
            StatusCard(
                title = "Voice Lab-transport",
                value = if (transport.configured) "Gekoppeld" else "Niet gekoppeld",
                detail = "In wachtrij: ${transport.queued} · verzonden: ${transport.delivered} · " +
                    "afgevoerd: ${transport.dropped}" +
                    (transport.lastErrorCode?.let { " · laatste fout: $it" } ?: "") +
                    ". Events worden gesanitiseerd; nooit nummers of inhoud.",
            )
            // This row pairs sending the transport queue with resetting the transport status.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The message is cleared first so an older result does not sit next to a running
                // flush.
                OutlinedButton(
                    onClick = {
                        busy = true
                        syncMessage = null
                        scope.launch {
                            // The flush runs on the IO dispatcher. A returned FlushResult is
                            // mapped to text, and a thrown exception becomes the fixed failure
                            // text.
                            syncMessage = runCatching {
                                withContext(Dispatchers.IO) { ZenrolorApp.transport.flush() }
                            }
                                .map { describeFlush(it) }
                                .getOrElse { "Versturen mislukt: onbekende fout." }
                            // The tick bump refreshes the queue counters shown in the transport
                            // card.
                            refreshTick++
                            busy = false
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                ) { Text("Voice Lab-wachtrij versturen") }
                // The button is enabled only when the transport reports itself configured. Reset
                // and the tick bump happen synchronously on click.
                OutlinedButton(
                    onClick = {
                        ZenrolorApp.transport.reset()
                        syncMessage = "Voice Lab-status gewist."
                        refreshTick++
                    },
                    modifier = Modifier.weight(1f),
                    enabled = transport.configured,
                ) { Text("Status wissen") }
            }

            // The context passed is ZenrolorApp.instance, not the activity. That is why the intent
            // is started with FLAG_ACTIVITY_NEW_TASK.
            Button(
                onClick = { openCarrierCallSettings(ZenrolorApp.instance) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Carrier-instellingen openen") }

            // The note appears under the carrier button at all times; it does not depend on any
            // state.
            Text(
                "Of een carrier daadwerkelijk doorschakelt bij bezet of niet-opnemen " +
                    "(CFB/CFNRy/CFNRc) kan software niet bewijzen. Dat wordt fysiek op een echte SIM getest.",
                style = MaterialTheme.typography.bodySmall,
            )

            // The spacer adds room below the last text inside the scrolling column.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Vraagt een runtime-permissie aan; [onResult] krijgt of die is toegekend. */
@Composable
private fun rememberLauncherForPermission(onResult: (Boolean) -> Unit): (String) -> Unit {
    // The launcher is registered during composition, which is why this helper is itself
    // @Composable and must be called unconditionally.
    val launcher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            onResult(granted)
        }
    // The returned lambda only launches the request, so it is meant to be called from click
    // handlers, not during composition.
    return { permission -> launcher.launch(permission) }
}

/**
 * Maps each FlushResult case to a Dutch status line; the sealed type makes the when exhaustive.
 * For example, Delivered with count 3 and remaining 2 gives "3 event(s) verzonden · 2 nog in de
 * wachtrij."
 */
fun describeFlush(result: FlushResult): String = when (result) {
    is FlushResult.Delivered ->
        "${result.count} event(s) verzonden · ${result.remaining} nog in de wachtrij."
    is FlushResult.Empty -> "Geen events in de wachtrij."
    is FlushResult.NotConfigured ->
        "Dit toestel is nog niet gekoppeld aan de Voice Lab-pilot."
    is FlushResult.NoActiveRun ->
        "Nog geen actieve Voice Lab-testrun; ${result.queued} event(s) blijven veilig in de wachtrij."
    is FlushResult.Retrying ->
        "Versturen onderbroken (${result.code}); ${result.queued} event(s) blijven in de wachtrij."
    is FlushResult.Failed ->
        "Versturen geweigerd (${result.code})."
}

/**
 * Maps each SyncResult case to a short Dutch line. Only Updated and Unchanged carry a policy
 * version, and only Failed carries a code.
 */
private fun describeSync(result: SyncResult): String = when (result) {
    is SyncResult.Updated -> "Nieuw beleid opgehaald (v${result.policyVersion})."
    is SyncResult.Unchanged -> "Beleid ongewijzigd (v${result.policyVersion})."
    is SyncResult.Throttled -> "Recent al gesynchroniseerd."
    is SyncResult.NotConfigured -> "Dit toestel is nog niet gekoppeld aan de Voice Lab-pilot."
    is SyncResult.Failed -> "Synchroniseren mislukt: ${result.code}."
}

/**
 * Banner met de pilotmodus: beleid uitgeschakeld, een klaargezet testscenario of het normale
 * pilotbeleid. Leest uit de lokale policy-cache.
 */
@Composable
private fun PilotModeBanner(refreshTick: Int) {
    // The bundle is re-read per tick. A null bundle makes armed null and disabled false, which
    // selects the normal-policy text.
    val policy = remember(refreshTick) { ZenrolorApp.policyProvider.bundle }
    // armed holds the bundle's one-shot test scenario, if there is one.
    val armed = policy?.oneShot
    // Comparing with true treats a missing bundle the same as a bundle that is not disabled.
    val disabled = policy?.disabled == true
    // The card colour and its message follow the same order of cases.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = when {
                // Disabled is checked before armed, so a disabled policy hides any armed scenario
                // in both colour and text.
                disabled -> MaterialTheme.colorScheme.errorContainer
                armed != null -> MaterialTheme.colorScheme.tertiaryContainer
                else -> MaterialTheme.colorScheme.secondaryContainer
            },
        ),
    ) {
        // The card has three lines: heading, mode text and a fixed test-device warning.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The heading stays the same in every mode; only the colour and the middle text vary.
            Text("Pilotmodus actief", style = MaterialTheme.typography.titleMedium)
            // The middle text is chosen in the same order as the colour: disabled, then armed,
            // then normal.
            Text(
                text = when {
                    disabled -> "Beleid tijdelijk uitgeschakeld door Nordvale — gesprekken gaan gewoon over."
                    // The scenario line shows its classification and decision as they are, joined
                    // by an arrow.
                    armed != null ->
                        "Testscenario klaargezet: ${armed.classification} → ${armed.decision}. " +
                            "Geldt voor het eerstvolgende gesprek op de pilotlijn."
                    else -> "Geen testscenario klaargezet. Gesprekken volgen het normale pilotbeleid."
                },
                style = MaterialTheme.typography.bodySmall,
            )
            // The warning shows in every mode, including when the policy is disabled.
            Text(
                text = "Dit toestel is een testtoestel. Gesprekken kunnen worden geweigerd of doorgeschakeld.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * This shared layout is used for every status card: title, value, then detail.
 */
@Composable
private fun StatusCard(title: String, value: String, detail: String) {
    // ElevatedCard keeps these cards apart from the tinted status cards drawn with Card.
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        // The padding and spacing match PilotModeBanner's column.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.labelLarge)
            Text(value, style = MaterialTheme.typography.titleMedium)
            Text(detail, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Start-verbinding: rapporteert de waargenomen lijnen en de rollen, haalt de voice-policy op en
 * probeert de Voice Lab-wachtrij te versturen. Geeft een korte NL-samenvatting terug.
 */
internal suspend fun performServerCheck(
    lines: List<ObservedLine>,
    dialerHeld: Boolean,
    trigger: SyncTrigger,
): String = withContext(Dispatchers.IO) {
    // Without stored credentials the check returns at once. No network call is made, no roundtrip
    // is recorded and the queue is not flushed.
    val credentials = ZenrolorApp.credentials.load()
        ?: return@withContext "Dit toestel is nog niet gekoppeld aan de Voice Lab-pilot."

    // The notes collect the parts of the summary as each step succeeds.
    val notes = mutableListOf<String>()

    // 1) Capabilities rapporteren, alleen als er lijnen waargenomen zijn.
    val lineReports = CapabilityReport.linesFrom(lines)
    // Capabilities are reported only when at least one line was observed. Without phone-state
    // permission the list is empty, so only the policy sync and the flush run.
    if (lineReports.isNotEmpty()) {
        // The screening role is read live from the system here, not from the screen's remembered
        // role status.
        val screeningRole = if (CallScreeningRole.isHeld(ZenrolorApp.instance)) "held" else "not_held"
        when (
            val reported = ZenrolorApp.api.reportCapabilities(
                credentials,
                CapabilityReport.dialerStatus(dialerHeld),
                lineReports,
                screeningRole,
            )
        ) {
            is ApiResult.Ok -> {
                // Each server success stamps the current time, which ConnectionCard later shows as
                // the time since the last sync.
                ServerRoundtripLog.recordSuccess(System.currentTimeMillis())
                notes += "${lineReports.size} lijn(en) gerapporteerd " +
                    "(v0.8.10-test)"
            }
            is ApiResult.Failure -> {
                ServerRoundtripLog.recordFailure(System.currentTimeMillis(), reported.code)
                // A failed capability report returns immediately. The policy sync and the flush
                // are then skipped in this run.
                return@withContext "Verbinden mislukt: ${reported.code}."
            }
        }
    }

    // 2) Voice-policy ophalen en de uitkomst in het roundtrip-log boeken.
    when (val synced = ZenrolorApp.sync.sync(trigger)) {
        is SyncResult.Updated, is SyncResult.Unchanged ->
            ServerRoundtripLog.recordSuccess(System.currentTimeMillis())
        is SyncResult.Failed -> {
            // A failed sync is logged but does not stop the check; the summary still reports the
            // cached policy version.
            ServerRoundtripLog.recordFailure(System.currentTimeMillis(), synced.code)
        }
        else -> Unit // Throttled/NotConfigured laten de geboekte status ongemoeid.
    }
    // The cache is read after the sync, so the version reflects a policy that was just fetched.
    val cache = ZenrolorApp.policyProvider.status(System.currentTimeMillis())
    notes += "beleid: ${cache.policyVersion?.let { "v$it" } ?: "geen"}"

    // 3) Voice Lab-wachtrij versturen; een fout hier wordt genegeerd.
    runCatching { ZenrolorApp.transport.flush() }

    // The parts are joined with " · ". With step 1 skipped and cached policy version 7, the result
    // is just "beleid: v7".
    notes.joinToString(" · ")
}

/** Kaart met de verbindingsstatus ten opzichte van de server en de app-versie. */
@Composable
private fun ConnectionCard(paired: Boolean, refreshTick: Int) {
    // The connection state is derived from the roundtrip log together with the paired flag.
    val status = remember(refreshTick) { ServerRoundtripLog.status(paired) }
    // now is frozen per tick, so the relative "since" text does not advance until the next
    // refresh.
    val now = remember(refreshTick) { System.currentTimeMillis() }
    // CONNECTED and SYNC_FAILED get their own colours; NEVER_SYNCED and NOT_PAIRED share
    // surfaceVariant.
    val container = when (status.state) {
        PilotConnectionState.CONNECTED ->
            MaterialTheme.colorScheme.primaryContainer
        PilotConnectionState.SYNC_FAILED ->
            MaterialTheme.colorScheme.errorContainer
        else -> MaterialTheme.colorScheme.surfaceVariant
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(container),
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // This is an exhaustive when over the four connection states, so each state has
            // exactly one headline.
            Text(
                text = when (status.state) {
                    PilotConnectionState.CONNECTED -> "✓  Verbonden"
                    PilotConnectionState.SYNC_FAILED -> "!  Niet gesynchroniseerd"
                    PilotConnectionState.NEVER_SYNCED -> "…  Nog niet gesynchroniseerd"
                    PilotConnectionState.NOT_PAIRED -> "○  Niet gekoppeld"
                },
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = when (status.state) {
                    // The time is measured from the last recorded success to the frozen now value.
                    PilotConnectionState.CONNECTED ->
                        "Gesynchroniseerd met Nordvale · ${
                            PilotConnection.relativeSince(status.lastSuccessMillis, now)
                        }"
                    // The error code is appended in parentheses only when one was recorded.
                    PilotConnectionState.SYNC_FAILED ->
                        "De server antwoordde niet goed${status.lastErrorCode?.let { " ($it)" } ?: ""}. " +
                            "Probeer opnieuw met Nu synchroniseren."
                    PilotConnectionState.NEVER_SYNCED ->
                        "Credentials staan lokaal, maar er is nog geen geslaagde servercall."
                    PilotConnectionState.NOT_PAIRED ->
                        "Koppel dit toestel met een koppelcode."
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            // The version text is fixed in the code here and in the server check note, not read
            // from the package.
            Text(
                text = "App-versie 0.8.10-test",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PilotTopBar() {
    // TopAppBar is still marked experimental in Material 3, which is why the opt-in annotation is
    // needed.
    TopAppBar(title = { Text("zenroLor Voice Pilot") })
}

/** Opent de belinstellingen van het toestel (doorschakelen bij de carrier). */
private fun openCarrierCallSettings(context: Context) {
    // A device without a settings screen for this intent throws; the button then does nothing.
    runCatching {
        // startActivity is wrapped in runCatching, so when no activity handles this intent the
        // click simply does nothing.
        context.startActivity(Intent(TelecomManager.ACTION_SHOW_CALL_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
