// Stand-in for the zenroLor server: the user account side — browser sign-in (login code, approve
// page, token hash, user session, session check) and the account's mail and customer cards.
package nl.zenrolor.voicepilot.stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import nl.zenrolor.voicepilot.net.CardDto
import nl.zenrolor.voicepilot.net.CardMetaResponse
import nl.zenrolor.voicepilot.net.CardProfileDto
import nl.zenrolor.voicepilot.net.CardsResponse
import nl.zenrolor.voicepilot.net.MailComposeContextDto
import nl.zenrolor.voicepilot.net.MailDetailDto
import nl.zenrolor.voicepilot.net.MailDetailResponse
import nl.zenrolor.voicepilot.net.MailOverviewAliasDto
import nl.zenrolor.voicepilot.net.MailOverviewResponse
import nl.zenrolor.voicepilot.net.SessionCheckDto
import java.net.URLDecoder
import java.time.Instant

class Accounts {
    class Login(val code: String, val expiresAt: Long, var status: String = "pending", var tokenHash: String? = null, var account: String? = null)
    class UserSession(val accessToken: String, val account: String, val expiresAt: Instant)

    val logins = LinkedHashMap<String, Login>()
    /** token_hash -> account, usable once. */
    val tokenHashes = HashMap<String, String>()
    val sessions = HashMap<String, UserSession>()
    val sessionChecks = ArrayList<JsonObject>()

    val mailAliases = LinkedHashMap<String, MailOverviewAliasDto>()
    class Mail(val aliasId: String?, val dto: MailDetailDto, var read: Boolean = false)
    val mails = LinkedHashMap<String, Mail>()
    /** alias id -> the recipients compose may pick. */
    val recipients = HashMap<String, List<String>>()
    val sentMails = ArrayList<JsonObject>()
    val drafts = ArrayList<JsonObject>()
    val deletedMails = ArrayList<String>()
    val cards = ArrayList<CardDto>()
    val cardProfiles = ArrayList<CardProfileDto>()
}

val ZenrolorServer.accounts: Accounts get() = area { Accounts() }

/** A user's id as the stand-in derives it from the account (its email). */
fun ZenrolorServer.userId(account: String): String = "user_" + sha256(account.lowercase()).take(16)

// ---- admin, in-process ----------------------------------------------------------------------

/** Approves a pending login [code] for [account]; false when there is no such pending code. */
fun ZenrolorServer.approveLogin(code: String, account: String = defaultAccount): Boolean = synchronized(this) {
    val login = accounts.logins[code]?.takeIf { it.status == "pending" && it.expiresAt > System.currentTimeMillis() }
        ?: return false
    login.status = "approved"
    login.account = account
    login.tokenHash = sha256(secret())
    accounts.tokenHashes[login.tokenHash!!] = account
    true
}

fun ZenrolorServer.denyLogin(code: String): Boolean = synchronized(this) {
    val login = accounts.logins[code]?.takeIf { it.status == "pending" } ?: return false
    login.status = "denied"
    true
}

fun ZenrolorServer.addMailAlias(alias: MailOverviewAliasDto, recipients: List<String> = emptyList()) = synchronized(this) {
    accounts.mailAliases[alias.id] = alias
    accounts.recipients[alias.id] = recipients
}

fun ZenrolorServer.addMail(mail: MailDetailDto, aliasId: String? = null) =
    synchronized(this) { accounts.mails[mail.id] = Accounts.Mail(aliasId, mail) }

fun ZenrolorServer.addCard(card: CardDto, profile: CardProfileDto? = null) = synchronized(this) {
    accounts.cards += card
    if (profile != null && accounts.cardProfiles.none { it.id == profile.id }) accounts.cardProfiles += profile
}

// ---- routes -------------------------------------------------------------------------------

private fun query(q: String?, key: String): String? = q?.split('&')
    ?.map { it.split('=', limit = 2) }?.firstOrNull { it[0] == key }?.getOrNull(1)?.let { URLDecoder.decode(it, Charsets.UTF_8) }

private fun html(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

internal fun ZenrolorServer.installAccountRoutes() {
    route(LOGIN, "start") { _ ->
        val code = newCode()
        accounts.logins[code] = Accounts.Login(code, System.currentTimeMillis() + 10 * 60_000L)
        buildJsonObject { put("code", code) }
    }
    route(LOGIN, "poll") { call ->
        val login = accounts.logins[call.req("code")] ?: throw Refused(404, "not_found")
        if (login.status == "pending" && login.expiresAt <= System.currentTimeMillis()) login.status = "expired"
        buildJsonObject {
            put("status", login.status)
            put("token_hash", if (login.status == "approved") login.tokenHash else null)
        }
    }
    route(AUTH, "verify") { call ->
        val account = accounts.tokenHashes.remove(call.req("token_hash")) ?: throw Refused(401, "invalid_token")
        val session = Accounts.UserSession(secret(), account, Instant.now().plusSeconds(3600))
        accounts.sessions[session.accessToken] = session
        buildJsonObject {
            put("access_token", session.accessToken)
            put("refresh_token", secret())
            put("expires_at", session.expiresAt.toString())
            put("user", buildJsonObject { put("id", userId(account)); put("email", account) })
        }
    }
    route(SESSION, "check") { call ->
        val token = call.header("X-User-Session")
        val session = token?.let { accounts.sessions[it] }?.takeIf { it.expiresAt.isAfter(Instant.now()) }
        accounts.sessionChecks += buildJsonObject {
            put("device_id", call.deviceId); put("has_token", token != null); put("valid", session != null)
        }
        if (session != null && !session.account.equals(call.device!!.account, ignoreCase = true)) {
            throw Refused(403, "account_mismatch")
        }
        enc(SessionCheckDto(userSession = session != null))
    }
    // The page the browser opens; the stand-in has no user sign-in, so the admin approves (below).
    page("/login/approve") { ex ->
        val code = query(ex.requestURI.rawQuery, "code").orEmpty()
        val login = accounts.logins[code]
        val text = if (login == null) "Onbekende code." else "Code ${html(code)}: ${login.status}."
        reply(ex, if (login == null) 404 else 200,
            "<!doctype html><html><body><h1>Inloggen bij zenroLor</h1><p>$text</p></body></html>",
            "text/html; charset=utf-8")
    }

    route(MAIL, "overview") { _ ->
        enc(MailOverviewResponse(accounts.mailAliases.values.map { a ->
            a.copy(unread = accounts.mails.values.count { it.aliasId == a.id && !it.read })
        }))
    }
    route(MAIL, "compose_context") { call ->
        val alias = accounts.mailAliases[call.req("alias_id")] ?: throw Refused(404, "not_found")
        enc(MailComposeContextDto(alias.id, alias.aliasAddress, alias.status ?: "active", accounts.recipients[alias.id].orEmpty()))
    }
    route(MAIL, "read") { call ->
        val mail = accounts.mails[call.req("id")] ?: throw Refused(404, "not_found")
        mail.read = true
        enc(MailDetailResponse(mail.dto))
    }
    route(MAIL, "delete") { call ->
        val id = call.req("id")
        accounts.mails.remove(id) ?: throw Refused(404, "not_found")
        accounts.deletedMails += id
        ok()
    }
    route(MAIL, "send") { call ->
        accounts.sentMails += JsonObject(call.body - "action")
        ok()
    }
    route(MAIL, "save_draft") { call ->
        accounts.drafts += JsonObject(call.body - "action")
        ok()
    }
    route(CARDS, "list") { _ -> enc(CardsResponse(accounts.cards.toList())) }
    route(CARDS, "meta") { _ -> enc(CardMetaResponse(accounts.cardProfiles.toList())) }
    route(CARDS, "delete") { call ->
        if (!accounts.cards.removeIf { it.id == call.req("id") && it.source == "standalone" }) throw Refused(404, "not_found")
        ok()
    }

    admin("/admin/login/approve") { b ->
        if (!approveLogin(b.str("code").orEmpty(), b.str("account") ?: defaultAccount)) throw Refused(404, "not_found")
        ok()
    }
    admin("/admin/login/deny") { b -> if (!denyLogin(b.str("code").orEmpty())) throw Refused(404, "not_found"); ok() }
    admin("/admin/mail-alias") { b ->
        addMailAlias(json.decodeFromJsonElement(b["alias"] ?: throw Refused(400, "invalid_body")),
            (b["recipients"] as? JsonArray)?.mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.content }.orEmpty())
        ok()
    }
    admin("/admin/mail") { b ->
        addMail(json.decodeFromJsonElement(b["mail"] ?: throw Refused(400, "invalid_body")), b.str("alias_id"))
        ok()
    }
    admin("/admin/card") { b ->
        addCard(json.decodeFromJsonElement(b["card"] ?: throw Refused(400, "invalid_body")),
            b["profile"]?.let { json.decodeFromJsonElement(it) })
        ok()
    }
    areaStates["accounts"] = {
        buildJsonObject {
            put("logins", JsonArray(accounts.logins.values.map { l ->
                buildJsonObject { put("code", l.code); put("status", l.status); put("account", l.account) }
            }))
            put("session_checks", JsonArray(accounts.sessionChecks))
            put("sent_mails", JsonArray(accounts.sentMails))
            put("drafts", JsonArray(accounts.drafts))
            put("deleted_mails", JsonArray(accounts.deletedMails.map { kotlinx.serialization.json.JsonPrimitive(it) }))
        }
    }
}

private const val LOGIN = "/api/public/native/login"
private const val AUTH = "/api/public/native/auth"
private const val SESSION = "/api/public/native/session"
private const val MAIL = "/api/public/native/mail"
private const val CARDS = "/api/public/native/cards"
