/*
 * Compose screen for the server-backed dialer. It holds the tab, overlay and directory state,
 * loads the directory, and shows either a contact card or the tab content under a shared top bar
 * and navigation bar. Reloads are driven by one counter, refreshTick: each bump reruns
 * loadDirectory and refills DirectoryCache, and the contact card and the voice test sheet both
 * receive that counter. The chat and settings flags are one-shot triggers that open the web and
 * reset themselves. The private tab bodies filter their lists through DialerModels, LoginSection
 * runs a browser login keyed by a counter, and DialerKeypad consumes a pending DialPrefill and
 * places calls.
 */
package nl.zenrolor.voicepilot.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.BrowserLoginClient
import nl.zenrolor.voicepilot.net.VoiceContactDto
import nl.zenrolor.voicepilot.net.VoiceRecentDto
import nl.zenrolor.voicepilot.phone.OutboundCaller
import nl.zenrolor.voicepilot.voip.VoiceDeliveryReport

/** The zenroLor Dialer frame: server directory tabs, the contact card, and the menu and hub overlays. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DialerHome(onOpenPhone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The tab starts on Contacts. Changing it is what closes an open contact card, through the
    // effect below.
    val tab = remember { mutableStateOf(DialerTab.Contacts) }
    val hubOpen = remember { mutableStateOf(false) }
    val chatOpen = remember { mutableStateOf(false) }
    val chatTarget = remember { mutableStateOf<String?>(null) }
    val settingsOpen = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val aboutOpen = remember { mutableStateOf(false) }
    val voiceTestOpen = remember { mutableStateOf(false) }
    val voiceBusy = remember { mutableStateOf(false) }
    val deliveryLines = remember { mutableStateOf<List<VoiceDeliveryReport.Line>?>(null) }
    // Only the changing value matters, as an effect key: each increment reruns the directory load
    // below.
    val refreshTick = remember { mutableIntStateOf(0) }
    val notice = remember { mutableStateOf<String?>(null) }
    val screen = remember { mutableStateOf<Screen>(Screen.Home) }
    // Starts from the last loaded result, so a new composition shows the old lists at once. It
    // stays null until a first load has finished.
    val directory = remember { mutableStateOf(DirectoryCache.last) }
    val query = remember { mutableStateOf("") }
    val recentFilter = remember { mutableStateOf(DialerModels.RECENT_FILTERS.first()) }
    val recentDetail = remember { mutableStateOf<VoiceRecentDto?>(null) }
    // Built once and handed these same state holders, so it keeps pointing at them across
    // recompositions.
    val navContent = remember { ZenrolorNavigationBarContent(tab, hubOpen, chatOpen, chatTarget, settingsOpen) }

    // Keyed on the counter, so it runs on first composition with 0 and again on each bump. A bump
    // during a load cancels that load and starts a new one.
    LaunchedEffect(refreshTick.intValue) { directory.value = loadDirectory().also { DirectoryCache.last = it } }
    // A tab change (also SelectChannelChoice's switch to the keypad) leaves the contact card.
    LaunchedEffect(tab.value) { screen.value = Screen.Home }
    // A notice belongs to the screen it was given on.
    LaunchedEffect(tab.value, screen.value) { notice.value = null }
    // Chat and settings have no native screen: HomeAction sends them to the web.
    LaunchedEffect(chatOpen.value) {
        // The flag is set back to false right away. Otherwise a second open would set true over
        // true, leave the key unchanged and not run the effect again.
        if (chatOpen.value) notice.value = openWeb(ctx, HomeAction.Chatten).also { chatOpen.value = false }
    }
    LaunchedEffect(settingsOpen.value) {
        // The same one-shot reset as for chat; openWeb's result, possibly null, replaces the
        // notice.
        if (settingsOpen.value) notice.value = openWeb(ctx, HomeAction.Meer).also { settingsOpen.value = false }
    }
    // Back is only taken over while a contact card is open; on the home screen the system handles
    // it.
    BackHandler(screen.value is Screen.Contact) { screen.value = Screen.Home }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(VoiceTestIdentity.TITLE) },
                actions = {
                    TopAppBarActions(menuOpen, { voiceTestOpen.value = true }, OpenPilotAction(ctx), refreshTick, aboutOpen)
                },
            )
        },
        bottomBar = { NavigationBar { navContent(this) } },
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { inset ->
        Column(Modifier.padding(inset).fillMaxSize()) {
            (notice.value ?: directory.value?.error)?.let {
                // The screen notice wins over the directory error, so at most one message line
                // shows.
                Text(
                    it,
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Read once into a local so the smart cast to Screen.Contact holds inside the branch.
            val open = screen.value
            if (open is Screen.Contact) {
                // The contact as the directory now holds it, so what the card changed shows after a refresh.
                val c = directory.value?.contacts?.firstOrNull { it.relationshipId == open.c.relationshipId } ?: open.c
                // ContactCard gets the shared refreshTick and notice, so it can trigger the same
                // reload and write the same message line.
                ContactCard(c, tab, chatTarget, chatOpen, refreshTick, notice)
            } else when (tab.value) {
                DialerTab.Keypad -> DialerKeypad(notice)
                // An empty list stands in while the directory is null. Tapping a row opens that
                // contact's card.
                DialerTab.Contacts -> DirectoryContacts(directory.value?.contacts.orEmpty(), query) {
                    screen.value = Screen.Contact(it)
                }
                DialerTab.Recents -> DirectoryRecents(directory.value?.recents.orEmpty(), recentFilter, SelectRecentDetail(recentDetail))
            }
        }
    }

    // Opening the phone screen closes the sheet first, and the web actions report through the
    // shared notice.
    if (hubOpen.value) {
        ModalBottomSheet(onDismissRequest = { hubOpen.value = false }) {
            HomeScreen(
                onOpenDialer = { hubOpen.value = false; onOpenPhone() },
                onOpenWeb = HandleHomeAction(ctx, notice),
                pilotVisible = PilotTools.enabled,
                onOpenPilot = OpenPilotAction(ctx),
                onOpenPilotSettings = OpenPilotSettings(ctx, notice),
            )
        }
    }
    if (voiceTestOpen.value) {
        ModalBottomSheet(onDismissRequest = { voiceTestOpen.value = false }) {
            // The sheet is told only whether credentials are stored, read when it composes. It
            // shares refreshTick, so it can trigger a directory reload.
            VoiceTestHomeContent(
                ZenrolorApp.voiceClients.clientId(),
                ZenrolorApp.credentials.load() != null,
                voiceBusy,
                scope,
                deliveryLines,
                refreshTick,
            )
        }
    }
    if (aboutOpen.value) {
        // listOfNotNull leaves out any identity line that is null, and the remaining lines are
        // separated by blank lines.
        AlertDialog(
            onDismissRequest = { aboutOpen.value = false },
            confirmButton = { TextButton({ aboutOpen.value = false }) { Text("Sluiten") } },
            title = { Text(VoiceTestIdentity.TITLE) },
            text = {
                Text(
                    listOfNotNull(
                        VoiceTestIdentity.buildLine(),
                        VoiceTestIdentity.identityLine(),
                        VoiceTestIdentity.STATUS,
                        VoiceTestIdentity.ARCHITECTURE,
                        VoiceTestIdentity.updateWarning(),
                        VoiceTestIdentity.TEST_GOAL,
                    ).joinToString("\n\n"),
                )
            },
        )
    }
    // The dialog shows while a recent is selected. Its contact is looked up by relationshipId in
    // the current directory.
    recentDetail.value?.let { r ->
        val c = directory.value?.contacts?.firstOrNull { it.relationshipId == r.relationshipId }
        AlertDialog(
            onDismissRequest = { recentDetail.value = null },
            title = { Text(r.displayName) },
            text = { Text(DialerModels.recentLine(r)) },
            confirmButton = {
                if (c != null) {
                    // The link is only offered when the recent matches a loaded contact. One tap
                    // closes the dialog and opens the card.
                    TextButton({ recentDetail.value = null; screen.value = Screen.Contact(c) }) { Text("Contact bekijken") }
                }
            },
            dismissButton = { TextButton({ recentDetail.value = null }) { Text("Sluiten") } },
        )
    }
}

@Composable
private fun DirectoryContacts(contacts: List<VoiceContactDto>, query: MutableState<String>, onOpen: (VoiceContactDto) -> Unit) {
    // Filtering runs on each recomposition with the current query. The search field stays above
    // the list even when nothing matches.
    val list = DialerModels.filterContacts(contacts, query.value)
    OutlinedTextField(
        value = query.value,
        onValueChange = UpdateQuery(query),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        placeholder = { Text("Zoek contact") },
        singleLine = true,
    )
    LazyColumn {
        items(
            list.size,
            key = ContactListItemKeyOf(ContactListKeySelector, list),
            contentType = ContactListContentTypeOf(ContactListNullContentType, list),
        ) { i ->
            val c = list[i]
            // When DialerModels gives no secondary line, the supporting slot is left out entirely
            // rather than showing empty text.
            ListItem(
                headlineContent = { Text(c.displayName) },
                supportingContent = DialerModels.secondaryLine(c)?.let { { Text(it) } },
                leadingContent = { PhoneAvatar(c.avatarUrl, c.displayName) },
                modifier = Modifier.clickable(onClick = ContactListRowOpener(GeneralContactForwarder(onOpen), c)),
            )
        }
    }
}

@Composable
private fun DirectoryRecents(recents: List<VoiceRecentDto>, filter: MutableState<String>, onSelect: (VoiceRecentDto) -> Unit) {
    // The login card sits above the recents filters and renders nothing once the user is signed
    // in.
    LoginSection()
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // One chip per filter; the chip equal to the current filter string shows as selected.
        for (f in DialerModels.RECENT_FILTERS) FilterChip(filter.value == f, { filter.value = f }, { Text(f) })
    }
    val list = DialerModels.filterRecents(recents, filter.value)
    LazyColumn {
        // Rows with an empty id get a key from their position: for example, the third row becomes
        // "#2". This keeps several empty ids from colliding in the lazy list.
        items(list.size, key = { list[it].id.ifEmpty { "#$it" } }, contentType = ItemContentTypeAt(NullContentType, list)) { i ->
            val r = list[i]
            // The provenance line is only shown when it is not empty.
            ListItem(
                overlineContent = { Text(DialerModels.directionLabel(r)) },
                headlineContent = { Text(r.displayName) },
                supportingContent = DialerModels.recentProvenanceLine(r).takeIf { it.isNotEmpty() }?.let { { Text(it) } },
                modifier = Modifier.clickable { onSelect(r) },
            )
        }
    }
}

/** The login card while signed out; a bump of runState starts an attempt, a bump during one cancels it. */
@Composable
private fun LoginSection() {
    val ctx = LocalContext.current
    // Collected as state, so a sign-in anywhere hides the card on the next recomposition.
    val signedIn by UserSessionState.signedIn.collectAsState()
    val step = remember { mutableStateOf<LoginStep>(LoginStep.Idle) }
    val runState = remember { mutableIntStateOf(0) }
    val running = remember { mutableStateOf(false) }
    // Worked order: at runState 0 nothing happens. Going 0 to 1 starts an attempt and sets
    // running. Going 1 to 2 during that attempt cancels it and leaves running true, so the new run
    // clears running and stops. Going 2 to 3 starts a fresh attempt.
    LaunchedEffect(runState.intValue) {
        // A cancelled attempt never clears running, so a bump that finds it set is "Annuleren".
        if (runState.intValue == 0 || running.value) {
            running.value = false
            return@LaunchedEffect
        }
        running.value = true
        runBrowserLogin(
            client = BrowserLoginClient(),
            open = { openUrl(ctx, it, "De browser kon niet worden geopend.") == null },
            onStep = { step.value = it },
        )
        // Reached only when the attempt finishes without being cancelled.
        running.value = false
    }
    // The effect above is declared before this return, so an attempt keeps running if signedIn
    // turns true mid-login.
    if (signedIn) return
    UserLoginCard()
    // UserLoginCardContent gets runState, the counter whose bumps start or cancel an attempt.
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) { UserLoginCardContent(step, runState) }
}

/** The keypad tab: PhoneHome's KeypadScreen, prefilled from a contact's channel choice. */
@Composable
private fun DialerKeypad(notice: MutableState<String?>) {
    val ctx = LocalContext.current
    val digits = remember { mutableStateOf("") }
    // The lines are read once for this composition. The first one is preselected, or none when the
    // device reports no callable line.
    val lines = remember { OutboundCaller.callableLines(ctx) }
    val selectedLine = remember { mutableStateOf(lines.firstOrNull()) }
    // Starts from the current grant and is updated by the launcher's result.
    val callGranted = remember { mutableStateOf(OutboundCaller.hasCallPermission(ctx)) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { callGranted.value = it }
    val prefill by DialPrefill.value.collectAsState()
    LaunchedEffect(prefill) {
        // A pending prefill is a pair of value and id tag; null means there is nothing to apply.
        val (value, idTag) = prefill ?: return@LaunchedEffect
        digits.value = DialerModels.saveablePhone(value, idTag)
        // Cleared after use, so it is applied once. Because a StateFlow skips equal values,
        // clearing it also lets the same number be prefilled again later.
        DialPrefill.value.value = null
    }
    // A long press on 0 appends "+" instead of the digit. Backspace drops the last character, and
    // an empty string stays empty.
    KeypadScreen(
        digits = digits.value,
        lines = lines,
        selectedLine = selectedLine.value,
        onLineSelected = { selectedLine.value = it },
        onDigit = { digits.value += it },
        onDigitLongPress = { digits.value += "+" },
        onBackspace = { digits.value = digits.value.dropLast(1) },
        onCall = { DialNumber({ permission.launch(it) }, ctx, callGranted, selectedLine, notice)(digits.value) },
    )
}
