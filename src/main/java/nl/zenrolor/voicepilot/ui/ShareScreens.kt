package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.BusinessSuggestionDto
import nl.zenrolor.voicepilot.net.ExistingContactDto
import nl.zenrolor.voicepilot.net.NativeProfileOption
import nl.zenrolor.voicepilot.net.ShareApi
import nl.zenrolor.voicepilot.net.SiteInfoResponse

// De schermen van het delen: niet-ondersteund, sitepaneel, web-overdracht en het concept-blad.

@Composable
private fun ShareScaffold(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.headlineSmall)
            content()
        }
    }
}

@Composable
fun ShareReceiverScreen(shared: SharedContent, onContinue: () -> Unit, onCancel: () -> Unit) {
    ShareScaffold("Delen met zenroLor") {
        Text("Dit type inhoud (${shared.kind.label}) kan zenroLor niet overnemen.")
        if (shared.preview.isNotBlank()) Text(shared.preview, style = MaterialTheme.typography.bodySmall)
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) { Text("Doorgaan") }
        OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("Annuleren") }
    }
}

@Composable
fun ShareSitePanelScreen(
    panel: SharePanelUi,
    loading: Boolean,
    onDismiss: () -> Unit,
    onContinueToDraft: () -> Unit,
) {
    ShareScaffold(panel.headline) {
        Text(panel.domain, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (loading) CircularProgressIndicator()
        if (panel.showsVerifiedDomain) Text("Geverifieerd domein", color = MaterialTheme.colorScheme.primary)
        if (panel.categories.isNotEmpty()) Text(panel.categories.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
        Text(panel.verificationSummary, style = MaterialTheme.typography.bodyMedium)
        panel.facts.forEach { Text("${it.label}: ${it.value}", style = MaterialTheme.typography.bodySmall) }
        if (panel.provenTraits.isNotEmpty()) Text("Wel: " + panel.provenTraits.joinToString(", "), style = MaterialTheme.typography.bodySmall)
        if (panel.missingTraits.isNotEmpty()) Text("Niet: " + panel.missingTraits.joinToString(", "), style = MaterialTheme.typography.bodySmall)
        Text(panel.trustNote, style = MaterialTheme.typography.bodySmall)
        panel.affiliateNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        Button(onClick = onContinueToDraft, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text("Doorgaan") }
        OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Sluiten") }
    }
}

@Composable
fun ShareWebHandoffScreen(
    content: SharedContent,
    onContinueWithoutWebPrefill: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var notice by remember(content) { mutableStateOf<String?>(null) }
    ShareScaffold("Gedeeld: ${content.kind.label}") {
        Card(Modifier.fillMaxWidth()) {
            Text(content.preview + if (content.truncated) " …" else "", Modifier.padding(14.dp))
        }
        Text("Verder in de zenroLor-webapp, of hier een concept maken.", style = MaterialTheme.typography.bodySmall)
        Button(
            onClick = {
                scope.launch {
                    // Paired, the share goes to the server first; unpaired, only the page opens.
                    val text = (content.upload ?: content.preview).take(ShareApi.MAX_CHARS)
                    val refused = if (ZenrolorApp.credentials.load() == null) null else withContext(Dispatchers.IO) {
                        routeAction { ZenrolorApp.api.handOffShare(it, text) }
                    }
                    val url = ShareWebHandoff.targetUrl()
                    notice = refused ?: if (url == null) ZenrolorWeb.NOT_CONFIGURED else openUrl(context, url, "Kon de webapp niet openen.")
                    // Only a handed-off share ends the flow; a failure keeps the screen with its notice.
                    if (notice == null) onDone()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Openen in de webapp") }
        OutlinedButton(onClick = onContinueWithoutWebPrefill, modifier = Modifier.fillMaxWidth()) { Text("Hier verder") }
        notice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareDraftSheet(content: SharedContent, onDone: () -> Unit, site: SiteInfoResponse?) {
    val siteState = remember(site) { mutableStateOf(site) }
    val pickerOpen = remember { mutableStateOf(false) }
    var profiles by remember { mutableStateOf(emptyList<NativeProfileOption>()) }
    var profileId by remember { mutableStateOf("") }
    var matches by remember(content) { mutableStateOf(emptyList<ExistingContactDto>()) }
    // A found-data card's click puts its email or phone into the contact "Klaar" creates.
    var email by remember(content) { mutableStateOf(content.email) }
    var phone by remember(content) { mutableStateOf(content.phone) }
    var suggestion by remember(content) { mutableStateOf<BusinessSuggestionDto?>(null) }
    var error by remember(content) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(content) {
        val creds = ZenrolorApp.credentials.load() ?: return@LaunchedEffect
        val options = withContext(Dispatchers.IO) { runCatching { ContactOptionsFetch(creds) }.getOrNull() }
        (options as? ApiResult.Ok)?.value?.profiles?.let { list ->
            profiles = list
            profileId = list.firstOrNull()?.id.orEmpty()
        }
        content.host?.let { host ->
            val found = withContext(Dispatchers.IO) { ZenrolorApp.api.suggestBusiness(creds, host) }
            suggestion = (found as? ApiResult.Ok)?.value?.takeIf { it.ok }
        }
        // The existing-contact probe runs only when there is something to match on.
        if (content.host != null || content.phone != null || content.email != null) {
            val found = withContext(Dispatchers.IO) {
                checkExistingContact(creds, content.host.orEmpty(), site, content.phone.orEmpty(), content.email.orEmpty())
            }
            matches = (found as? ApiResult.Ok)?.value?.matches.orEmpty()
        }
    }
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { ShareSheetDismiss.confirmValueChange(it == androidx.compose.material3.SheetValue.Hidden) },
    )
    ModalBottomSheet(
        onDismissRequest = { if (ShareSheetDismiss.clearsDraft(SheetCloseReason.Back)) onDone() },
        sheetState = sheetState,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Concept", style = MaterialTheme.typography.titleMedium)
            Card(Modifier.fillMaxWidth()) { ShareDraftCardContent(content, siteState) }
            listOfNotNull(content.name, email, phone).forEach { Text(it) }
            suggestion?.let { s ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Gevonden gegevens", style = MaterialTheme.typography.titleSmall)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { FoundDataCardCategories(s) }
                        s.public_contacts.forEach { c ->
                            val click = when (c.type) {
                                "email" -> FoundDataCardEmailClick({ email = it }, c)
                                "phone" -> FoundDataCardPhoneClick({ phone = it }, c)
                                else -> null
                            }
                            click?.let { TextButton(onClick = it) { Text(c.label?.let { l -> "$l: ${c.value}" } ?: c.value) } }
                        }
                    }
                }
            }
            matches.forEach { m ->
                Text("Al in je contacten: ${m.label ?: "contact"}${m.profile_label?.let { " ($it)" } ?: ""}", color = MaterialTheme.colorScheme.primary)
            }
            profiles.firstOrNull { it.id == profileId }?.let { p ->
                OutlinedButton(onClick = { pickerOpen.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Profiel: ${p.label}") }
            }
            Button(
                onClick = {
                    scope.launch {
                        val websiteId = site?.organisation_id.takeIf { site?.known == true }
                        error = withContext(Dispatchers.IO) {
                            routeAction {
                                ZenrolorApp.api.createContact(it, content.name ?: site?.merchant_name.orEmpty(), email, phone, profileId, websiteId)
                            }
                        }
                        // Only a created contact closes the sheet as Created; a failure keeps the sheet and the draft.
                        if (error == null && ShareSheetDismiss.clearsDraft(SheetCloseReason.Created)) onDone()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Klaar") }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            OutlinedButton(onClick = { if (ShareSheetDismiss.clearsDraft(SheetCloseReason.Cancel)) onDone() }, modifier = Modifier.fillMaxWidth()) { Text("Annuleren") }
        }
    }
    if (pickerOpen.value) {
        ProfilePickerSheet(profiles = profiles, selectedId = profileId, onPick = { profileId = it }, onDismiss = pickerDismiss(pickerOpen))
    }
}
