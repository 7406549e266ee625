/*
 * Hosts the app's Compose UI in one activity and routes between a shared-content flow, pairing, a
 * phone screen and the dialer home. NativeShell picks the screen from a pending share draft,
 * stored credentials and a local flag. ShareFlow then steps a draft through a site panel, a web
 * handoff screen and a draft sheet, using a site lookup that needs credentials. PhoneHome keeps
 * tab, search, permission and line-selection state, and reloads call log, contacts and callable
 * lines whenever its refresh counter changes. The URL helpers at the end return null on success or
 * a message that the caller shows as a notice.
 */
package nl.zenrolor.voicepilot.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.SiteInfoResponse
import nl.zenrolor.voicepilot.phone.CallLogRepository
import nl.zenrolor.voicepilot.phone.ContactsRepository
import nl.zenrolor.voicepilot.phone.LineDisplayFormatter
import nl.zenrolor.voicepilot.phone.LocalContact
import nl.zenrolor.voicepilot.phone.OutboundCaller
import nl.zenrolor.voicepilot.phone.OutgoingLineMemory
import nl.zenrolor.voicepilot.phone.PlaceCallResult

/** Launcher: een gedeelde draft gaat voor, dan koppelen zolang er geen credentials zijn, dan de home. */
class NativeShellActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because the activity draws edge to edge, PhoneHome passes WindowInsets.safeDrawing to
        // its Scaffold.
        enableEdgeToEdge()
        setContent { ZenrolorTheme { NativeShell() } }
    }

    // ShareReceiverActivity restarts this activity with CLEAR_TOP; the draft itself arrives
    // through PendingShareDraft, which NativeShell collects.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the restart intent rather than
        // the launch intent.
        setIntent(intent)
    }
}

@Composable
private fun NativeShell() {
    // Collecting the draft flow makes the shell recompose as soon as a draft is set or cleared, so
    // a share takes over from every other screen.
    val draft by PendingShareDraft.current.collectAsState()
    // Storage is read only when this state is first remembered; after that, only the onPaired
    // callback flips the flag.
    var paired by remember { mutableStateOf(ZenrolorApp.credentials.load() != null) }
    // The hub's "Bellen" card opens the device phone; back returns to the Dialer.
    var phoneOpen by remember { mutableStateOf(false) }
    // Copied into a local val so the null check smart-casts, which a delegated property does not
    // allow.
    val pending = draft
    // The branch order sets priority: draft, then pairing, then the phone screen, then the dialer.
    // BackHandler exists only while the phone screen shows, so back returns to the dialer there.
    when {
        pending != null -> ShareFlow(pending)
        !paired -> ShellPairingScreen(onPaired = { paired = true })
        phoneOpen -> { BackHandler { phoneOpen = false }; PhoneHome() }
        else -> DialerHome(onOpenPhone = { phoneOpen = true })
    }
}

@Composable
private fun ShareFlow(draft: SharedContent) {
    // All three states are keyed on the draft, so a new draft resets them. A draft with a
    // canonical URL starts on the site panel with loading set. A draft without one skips to the
    // draft path.
    var site by remember(draft) { mutableStateOf<SiteInfoResponse?>(null) }
    var loadingPanel by remember(draft) { mutableStateOf(draft.canonicalUrl != null) }
    var showDraftSheet by remember(draft) { mutableStateOf(draft.canonicalUrl == null) }
    LaunchedEffect(draft) {
        // With no canonical URL the effect returns at once, leaving site null and loadingPanel
        // false.
        val canonicalUrl = draft.canonicalUrl ?: return@LaunchedEffect
        // Prefers the raw shared url and falls back to the canonical one. A null result still ends
        // loading.
        site = loadSharePanelSite(draft.url ?: canonicalUrl)
        loadingPanel = false
    }
    if (!showDraftSheet) {
        // When from returns null, the panel is skipped and showDraftSheet is set, so the screens
        // below take over.
        val panel = SharePanelModel.from(draft = draft, site = site)
        if (panel != null) {
            ShareSitePanelScreen(
                panel = panel,
                loading = loadingPanel,
                onDismiss = ClearShareFlow,
                onContinueToDraft = { showDraftSheet = true },
            )
            // Returning here keeps the handoff screen and draft sheet from composing under the
            // panel.
            return
        }
        showDraftSheet = true
    }
    // The handoff screen comes first. Only after onContinueWithoutWebPrefill sets this flag is the
    // draft sheet composed.
    var showWebHandoff by remember(draft) { mutableStateOf(false) }
    if (!showWebHandoff) {
        ShareWebHandoffScreen(
            content = draft,
            onContinueWithoutWebPrefill = { showWebHandoff = true },
            onDone = ClearShareFlow,
        )
        return
    }
    ShareDraftSheet(
        content = draft,
        onDone = ClearShareFlow,
        site = site,
    )
}

/**
 * Returns null when there are no credentials, when lookupSite throws, or when the result is not
 * ApiResult.Ok. The network call runs on the IO dispatcher.
 */
private suspend fun loadSharePanelSite(url: String): SiteInfoResponse? {
    val credentials = ZenrolorApp.credentials.load() ?: return null
    return withContext(Dispatchers.IO) {
        (runCatching { ZenrolorApp.api.lookupSite(credentials, url) }.getOrNull() as? ApiResult.Ok<SiteInfoResponse>)
            ?.value
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PhoneHome() {
    val context = LocalContext.current
    var tab by remember { mutableStateOf(PhoneTab.HOME) }
    var refreshTick by remember { mutableIntStateOf(0) }
    var dialedDigits by remember { mutableStateOf("") }
    var searchQuery by remember { mutableStateOf("") }
    var phoneNotice by remember { mutableStateOf<String?>(null) }
    // Permission flags start from a one-time check and afterwards change only through the launcher
    // callbacks below.
    var hasCallLogPermission by remember { mutableStateOf(CallLogRepository.hasPermission(context)) }
    var hasContactsPermission by remember { mutableStateOf(ContactsRepository.hasPermission(context)) }
    var hasCallPermission by remember { mutableStateOf(OutboundCaller.hasCallPermission(context)) }
    // Each launcher stores the grant result and bumps refreshTick, so data that depends on that
    // permission is read again.
    val requestCallLogPermission =
        rememberPermissionLauncher {
            hasCallLogPermission = it
            refreshTick += 1
        }
    val requestContactsPermission =
        rememberPermissionLauncher {
            hasContactsPermission = it
            refreshTick += 1
        }
    val requestCallPermission =
        rememberPermissionLauncher {
            hasCallPermission = it
            refreshTick += 1
        }
    // refreshTick is the reload trigger. Permission results and every tab selection increment it,
    // which re-reads the call log, contacts, callable lines and the clock.
    val recentHistory = remember(refreshTick, hasCallLogPermission) { CallLogRepository.recent(context) }
    val localContacts = remember(refreshTick, hasContactsPermission) { ContactsRepository.all(context) }
    val localMatches =
        remember(searchQuery, localContacts) {
            ContactsRepository.filter(localContacts, searchQuery)
        }
    var providerMatches by remember { mutableStateOf(emptyList<LocalContact>()) }
    // Re-runs on query, permission or tick changes and cancels the previous run. A blank trimmed
    // query such as "  ", or a missing permission, gives an empty list without querying the
    // provider.
    LaunchedEffect(searchQuery, hasContactsPermission, refreshTick) {
        val trimmedQuery = searchQuery.trim()
        providerMatches =
            if (trimmedQuery.isEmpty() || !hasContactsPermission) {
                emptyList()
            } else {
                withContext(Dispatchers.IO) { phoneHomeContactSearch(context, trimmedQuery) }
            }
    }
    val contacts = remember(localMatches, providerMatches) { ContactsRepository.merge(localMatches, providerMatches) }
    val callableLines = remember(refreshTick) { OutboundCaller.callableLines(context) }
    val lineLabels =
        remember(callableLines) {
            // Maps each line's handle id to its formatted label, so Recents can show which line an
            // entry used.
            callableLines.associate { line -> line.handle.id to LineDisplayFormatter.label(line.label, line.slotIndex) }
        }
    // Defaults to the first callable line, or null when there is none. It is re-initialised
    // whenever callableLines compares unequal to the previous list.
    var selectedLine by remember(callableLines) { mutableStateOf(callableLines.firstOrNull()) }
    // Captured once per tick, so relative times in Recents and OutgoingLineMemory.current share
    // one reference moment until the next refresh.
    val now = remember(refreshTick) { System.currentTimeMillis() }
    fun dial(number: String) {
        // Without CALL_PHONE nothing is dialled. The permission result only updates the flag, so
        // the user must press call again after granting.
        if (!hasCallPermission) {
            requestCallPermission(Manifest.permission.CALL_PHONE)
            return
        }
        // Each outcome maps to a notice, and a placed call clears any earlier notice.
        phoneNotice =
            when (OutboundCaller.place(context, number, selectedLine)) {
                PlaceCallResult.Placed -> null
                PlaceCallResult.MissingPermission -> "Bellen vereist toestemming voor telefoongesprekken."
                PlaceCallResult.Unavailable -> "Dit toestel kon het gesprek niet starten."
            }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { phoneHomeTitle(tab = tab) },
                actions = { phoneHomeActions(context = context) },
            )
        },
        bottomBar = {
            NavigationBar {
                phoneHomeNavigationItems(
                    tab = tab,
                    onSelect = {
                        tab = it
                        refreshTick += 1
                    },
                )
            }
        },
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { inset ->
        Column(Modifier.padding(inset).fillMaxSize()) {
            // A notice stays until another action replaces it. The URL helpers set it to null on
            // success.
            phoneNotice?.let {
                Text(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            when (tab) {
                // The dialer card switches to the Recents tab, not the keypad.
                PhoneTab.HOME ->
                    HomeScreen(
                        onOpenDialer = { tab = PhoneTab.RECENTS },
                        onOpenWeb = { phoneNotice = openWeb(context, it) },
                        pilotVisible = PilotTools.enabled,
                        onOpenPilot = StartPilotActivity(context),
                        onOpenPilotSettings = { phoneNotice = openPilotSettings(context) },
                    )
                PhoneTab.RECENTS ->
                    RecentsScreen(
                        entries = recentHistory,
                        hasPermission = hasCallLogPermission,
                        nowMs = now,
                        lineLabels = lineLabels,
                        outgoingLineMemory = OutgoingLineMemory.current(now),
                        onAllow = { requestCallLogPermission(Manifest.permission.READ_CALL_LOG) },
                        onDial = ::dial,
                    )
                PhoneTab.CONTACTS ->
                    ContactsScreen(
                        entries = contacts,
                        query = searchQuery,
                        hasPermission = hasContactsPermission,
                        onQueryChange = { searchQuery = it },
                        onAllow = { requestContactsPermission(Manifest.permission.READ_CONTACTS) },
                        onDial = ::dial,
                        onCreateAlias = { phoneNotice = openAliasCreate(context) },
                    )
                // Digits build up as a string: 0 then 6 gives "06", a long press appends "+", and
                // backspace drops the last character (an empty string stays empty). Call passes
                // the string unchanged to dial.
                PhoneTab.KEYPAD ->
                    KeypadScreen(
                        digits = dialedDigits,
                        lines = callableLines,
                        selectedLine = selectedLine,
                        onLineSelected = { selectedLine = it },
                        onDigit = { dialedDigits += it },
                        onDigitLongPress = { dialedDigits += "+" },
                        onBackspace = { dialedDigits = dialedDigits.dropLast(1) },
                        onCall = { dial(dialedDigits) },
                    )
            }
        }
    }
}

@Composable
private fun rememberPermissionLauncher(onResult: (Boolean) -> Unit): (String) -> Unit {
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onResult(granted)
        }
    return { permission -> launcher.launch(permission) }
}

internal fun openWeb(context: Context, action: HomeAction): String? {
    // With no configured destination, a not-configured notice is returned and nothing is opened.
    val url = HomeDestinations.url(action, "https://www.talvano.example") ?: return "Talvano-webadres niet geconfigureerd"
    return openUrl(context, url, "Kon ${action.title} niet openen.")
}

private fun openAliasCreate(context: Context): String? {
    val url = HomeDestinations.aliasCreateUrl("https://www.talvano.example") ?: return "Talvano-webadres niet geconfigureerd"
    return openUrl(context, url, "Kon talvanoID niet openen.")
}

internal fun openPilotSettings(context: Context): String? {
    val url = PilotTools.settingsUrl() ?: return "Talvano-webadres niet geconfigureerd"
    return openUrl(context, url, "Kon de testinstellingen niet openen.")
}

// Returns null when the URL was handed off, otherwise the given failure message.
internal fun openUrl(context: Context, url: String, failure: String): String? =
    runCatching {
        // NEW_TASK lets a non-activity context start the view. Any exception, such as no app
        // handling ACTION_VIEW, folds into the failure message.
        Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .let(context::startActivity)
    }.fold({ null }, { failure })
