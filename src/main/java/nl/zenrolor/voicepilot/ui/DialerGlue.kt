/*
 * Shared helpers for the Dialer screens: background server calls that read the stored credentials
 * and turn the results into values, flags or error text, plus call placement, mail sending, icon
 * lookup and small Compose blocks. Every network helper loads PilotCredentials from
 * ZenrolorApp.credentials before it calls the server, and treats a missing pairing as a failure or
 * a null result. The suspend helpers switch to Dispatchers.IO themselves. routeAction and its two
 * wrappers block the calling thread and leave the choice of thread to the caller. The setter
 * functions only write into state holders that the screens own.
 */
package nl.zenrolor.voicepilot.ui

import android.Manifest
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.CardDto
import nl.zenrolor.voicepilot.net.MailOverviewAliasDto
import nl.zenrolor.voicepilot.net.PilotCredentials
import nl.zenrolor.voicepilot.net.VoiceAccessDto
import nl.zenrolor.voicepilot.net.VoiceContactDto
import nl.zenrolor.voicepilot.phone.CallableLine
import nl.zenrolor.voicepilot.phone.OutboundCaller
import nl.zenrolor.voicepilot.phone.PlaceCallResult

// Glue the Dialer parts call: the credentialed runner, route actions, state accessors and small blocks.

/** Runs [req] with the stored credentials on IO; the value on Ok, else null (also when unpaired). */
internal suspend fun <T> call(req: (PilotCredentials) -> ApiResult<T>): T? = withContext(Dispatchers.IO) {
    // A missing pairing returns null before any request is built, so a caller cannot tell it apart
    // from a server failure.
    val creds = ZenrolorApp.credentials.load() ?: return@withContext null
    (runCatching { req(creds) }.getOrNull() as? ApiResult.Ok<T>)?.value
}

/** Sets one contact flag on the server; [onChanged] only with the value the server accepted. */
internal fun toggle(
    contact: VoiceContactDto,
    scope: CoroutineScope,
    busySetter: MutableState<Boolean>,
    ctx: Context,
    method: String,
    newValue: Boolean,
    onChanged: (Boolean) -> Unit,
    errorMessage: String,
) {
    // Busy is raised on the caller's thread before the launch, so the control can show busy before
    // the request starts.
    busySetter.value = true
    scope.launch {
        val r = withContext(Dispatchers.IO) {
            // With no stored credentials the let is skipped and r is null, which falls through to
            // the error toast below.
            ZenrolorApp.credentials.load()?.let { setContactFlagSafely(it, contact.relationshipId, method, newValue) }
        }
        // Cleared on both outcomes, back on the scope's dispatcher after withContext returns.
        busySetter.value = false
        // onChanged gets newValue, not a value read back from the response. Any non-Ok result,
        // including the null from missing credentials, shows errorMessage as a short toast.
        if (r is ApiResult.Ok<*>) onChanged(newValue) else Toast.makeText(ctx, errorMessage, Toast.LENGTH_SHORT).show()
    }
}

/** Removes one access route (blocking); null when done, else the Dutch error. */
internal fun routeErrorFor(id: String): String? = routeAction { ZenrolorApp.api.removeAccess(it, id) }

/** Renames one access route (blocking); null when done, else the Dutch error. */
internal fun renameRoute(id: String, label: String): String? = routeAction { ZenrolorApp.api.renameAccess(it, id, label) }

/** One blocking call with the stored credentials; null when done, else the Dutch save error. */
internal fun routeAction(req: (PilotCredentials) -> ApiResult<*>): String? {
    // Without credentials the error copy is built from a null code.
    val creds = ZenrolorApp.credentials.load() ?: return ContactCardModel.saveErrorCopy(null)
    // A thrown exception is mapped to Failure("network_error"), so it shares the Failure branch
    // with server errors.
    return when (val r = runCatching { req(creds) }.getOrElse { ApiResult.Failure("network_error") }) {
        is ApiResult.Ok -> null
        is ApiResult.Failure -> ContactCardModel.saveErrorCopy(r.code)
    }
}

/** Contacts and recents from the server; a failure of either fills [DirectoryLoad.error]. */
internal suspend fun loadDirectory(): DirectoryLoad = withContext(Dispatchers.IO) {
    // An unpaired device gets empty lists and a fixed error text without any request being made.
    val creds = ZenrolorApp.credentials.load()
        ?: return@withContext DirectoryLoad(emptyList(), emptyList(), "Dit toestel is niet gekoppeld.")
    // Both requests run one after the other, and the recents request still runs when contacts
    // failed. Thrown exceptions become network_error failures.
    val c = runCatching { ZenrolorApp.api.voiceContacts(creds) }.getOrElse { ApiResult.Failure("network_error") }
    val r = runCatching { ZenrolorApp.api.voiceRecents(creds) }.getOrElse { ApiResult.Failure("network_error") }
    // Only the first failure is reported, contacts before recents. With contacts Ok and recents
    // Failure("x"), the contacts are filled, the recents are empty and the error names code x.
    val failed = listOf(c, r).filterIsInstance<ApiResult.Failure>().firstOrNull()
    DirectoryLoad(
        contacts = (c as? ApiResult.Ok)?.value?.contacts.orEmpty(),
        recents = (r as? ApiResult.Ok)?.value?.recents.orEmpty(),
        error = failed?.let { "Contacten laden is niet gelukt (${it.code})." },
    )
}

/** One icon per [ContactCardModel.CHANNEL_ORDER] key (HomeScreen's choices where they overlap). */
internal fun channelIcon(key: String): ImageVector = when (key) {
    "call" -> Icons.Filled.Call
    "chat" -> Icons.Filled.Chat
    "mail" -> Icons.Filled.Mail
    "kryppy" -> Icons.Filled.Payments
    "website" -> Icons.Filled.Language
    "address" -> Icons.Filled.Place
    "whatsapp" -> Icons.Filled.Forum
    "deals" -> Icons.Filled.LocalOffer
    "customer_card" -> Icons.Filled.CreditCard
    "public_page" -> Icons.Filled.Public
    else -> Icons.Filled.Link
}

/** Places a carrier call for [rawNumber]; asks for CALL_PHONE first (no retry, as PhoneHome). */
internal fun dialFromHome(
    callLauncher: (String) -> Unit,
    context: Context,
    callGranted: MutableState<Boolean>,
    selectedLine: MutableState<CallableLine?>,
    notice: MutableState<String?>,
    rawNumber: String,
) {
    // Without permission this only starts the request and returns. The number is not kept, so the
    // user must tap call again after granting.
    if (!callGranted.value) {
        callLauncher(Manifest.permission.CALL_PHONE)
        return
    }
    // Placed sets the notice to null, which also clears a notice left from an earlier attempt; the
    // other two results show a fixed message.
    notice.value = when (OutboundCaller.place(context, rawNumber, selectedLine.value)) {
        PlaceCallResult.Placed -> null
        PlaceCallResult.MissingPermission -> "Bellen vereist toestemming voor telefoongesprekken."
        PlaceCallResult.Unavailable -> "Dit toestel kon het gesprek niet starten."
    }
}

/** Builds the compose payload and sends or saves it; on success clears [exit] and calls [done]. */
internal fun saveMail(
    scope: CoroutineScope,
    selected: MutableState<MailOverviewAliasDto?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    draftId: MutableState<String?>,
    to: MutableState<String>,
    cc: MutableState<String>,
    bcc: MutableState<String>,
    subject: MutableState<String>,
    body: MutableState<String>,
    exit: MutableState<(() -> Unit)?>,
    send: Boolean,
    done: () -> Unit,
) {
    // With no alias selected nothing happens, and busy is not touched either.
    val alias = selected.value ?: return
    busy.value = true
    scope.launch {
        // The payload takes the field values as they are when the coroutine runs.
        val payload = MailComposeModel.payload(alias.id, draftId.value, to.value, cc.value, bcc.value, subject.value, body.value, send)
        val creds = withContext(Dispatchers.IO) { ZenrolorApp.credentials.load() }
        // A null creds and a thrown exception both leave r null, so they take the same error path
        // as a Failure.
        val r = creds?.let { withContext(Dispatchers.IO) { runCatching { sendOrSaveMailRequest(send, it, payload) }.getOrNull() } }
        val ok = r is ApiResult.Ok<*>
        busy.value = false
        if (!ok) {
            // The error text depends on send, because one function serves both sending and saving
            // a draft.
            error.value = if (send) "Versturen is niet gelukt." else "Opslaan is niet gelukt."
            return@launch
        }
        // exit is cleared before done() runs, so whatever done triggers no longer finds the stored
        // exit action.
        exit.value = null
        done()
    }
}

/** Deletes a standalone card on the server, then bumps [tick] so the list reloads. */
internal suspend fun deleteCard(card: CardDto, tick: MutableIntState) {
    // The result of call is ignored: a failed or unpaired delete still bumps the tick, and the
    // reload then shows whether the card is gone.
    call { ZenrolorApp.api.deleteCard(it, card.id) }
    tick.intValue++
}

// Plain accessors of the parts' state holders.
internal fun setCardDel(s: MutableState<CardDto?>, v: CardDto?) { s.value = v }
internal fun setRouteError(s: MutableState<String?>, v: String?) { s.value = v }
internal fun setReloadCount(s: MutableState<Int>, v: Int) { s.value = v }
internal fun reloadCount(s: MutableState<Int>): Int = s.value
internal fun setRenameTarget(s: MutableState<VoiceAccessDto?>, v: VoiceAccessDto?) { s.value = v }
internal fun setContactPending(s: MutableState<String?>, v: String?) { s.value = v }
internal fun setContactPicker(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setContactBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setContactNotice(s: MutableState<String?>, v: String?) { s.value = v }
internal fun setMailConfirm(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setIdSheet(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setFavorite(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun isFavorite(s: MutableState<Boolean>): Boolean = s.value

/** A rounded label with an optional leading icon. */
@Composable
internal fun Pill(text: String, fg: Color, bg: Color, icon: ImageVector? = null) {
    // RoundedCornerShape(50) is a percentage, which gives fully round ends at any height.
    Surface(shape = RoundedCornerShape(50), color = bg) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            icon?.let {
                // The icon has no content description, so it is decorative and the text beside it
                // carries the meaning.
                Icon(it, null, Modifier.size(12.dp), tint = fg)
                Spacer(Modifier.width(4.dp))
            }
            Text(text, color = fg, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * A Pill in the security colours, with no icon.
 */
@Composable
internal fun IdTagPill(tag: String) = Pill(tag, WebTokens.security, WebTokens.securityTile)

/** A filter chip that is already applied, with its remove button. */
@Composable
internal fun AppliedChip(label: String, onRemove: () -> Unit) {
    // The whole chip is the click target for onRemove, not just the close icon.
    Surface(onClick = onRemove, shape = RoundedCornerShape(50), color = ThemeColors.PrimarySoft) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = ThemeColors.Primary, fontSize = 12.sp)
            Icon(Icons.Filled.Close, "Filter wissen", Modifier.size(14.dp), tint = ThemeColors.Primary)
        }
    }
}

@Composable
internal fun DeleteIconContent() = Icon(Icons.Filled.Delete, "Verwijderen", tint = ThemeColors.Destructive)

/**
 * size is taken as sp, so kpStyle(14f, ...) gives 14.sp text that follows the user's font scale.
 */
internal fun kpStyle(size: Float, weight: FontWeight, color: Color): TextStyle =
    TextStyle(fontSize = size.sp, fontWeight = weight, color = color)
