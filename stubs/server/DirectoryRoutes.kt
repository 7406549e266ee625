// Stand-in for the zenroLor server: the user's directory (contacts, profiles, access routes, recents,
// known sites) behind the contact and voice-dial endpoints. The admin gives the data.
package nl.zenrolor.voicepilot.stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import nl.zenrolor.voicepilot.net.AvatarResponse
import nl.zenrolor.voicepilot.net.BusinessSuggestionDto
import nl.zenrolor.voicepilot.net.ContactApi
import nl.zenrolor.voicepilot.net.CreateContactResponse
import nl.zenrolor.voicepilot.net.ExistingContactDto
import nl.zenrolor.voicepilot.net.ExistingContactsResponse
import nl.zenrolor.voicepilot.net.MyContactIdsDto
import nl.zenrolor.voicepilot.net.SharePanelDto
import nl.zenrolor.voicepilot.net.SiteInfoResponse
import nl.zenrolor.voicepilot.net.VoiceContactDto
import nl.zenrolor.voicepilot.net.VoiceContactsResponse
import nl.zenrolor.voicepilot.net.VoiceContextDto
import nl.zenrolor.voicepilot.net.VoiceContextsResponse
import nl.zenrolor.voicepilot.net.VoiceDialApi
import nl.zenrolor.voicepilot.net.VoiceLookupResponse
import nl.zenrolor.voicepilot.net.VoicePhoneSuggestionDto
import nl.zenrolor.voicepilot.net.VoiceRecentDto
import nl.zenrolor.voicepilot.net.VoiceRecentsResponse
import nl.zenrolor.voicepilot.net.VoiceStartResponse
import java.net.URI
import java.time.Instant
import java.util.Base64

class Directory {
    class Contact(
        var dto: VoiceContactDto,
        val domain: String? = null,
        val phone: String? = null,
        val email: String? = null,
        val websiteId: String? = null,
        var ids: MyContactIdsDto = MyContactIdsDto(),
        var address: String? = null,
        var profileId: String? = null,
        var contextId: String? = null,
        val flags: MutableSet<String> = HashSet(),
        var avatar: ByteArray? = null,
    )

    class AccessRoute(
        val id: String, val relationshipId: String, val direction: String, val phone: String,
        var label: String?, val hasIdTag: Boolean = false, var status: String = "active",
    )

    /** A known website; [suggestion] is the business data `suggest` gives for it. */
    class Site(val info: SiteInfoResponse, val suggestion: BusinessSuggestionDto)

    val contacts = LinkedHashMap<String, Contact>()
    val profiles = LinkedHashMap<String, JsonObject>()
    val routes = LinkedHashMap<String, AccessRoute>()
    val recents = ArrayList<VoiceRecentDto>()
    val sites = LinkedHashMap<String, Site>()
    val directionRequests = ArrayList<String>()
}

val ZenrolorServer.directory: Directory get() = area { Directory() }

// ---- admin, in-process ----------------------------------------------------------------------

/** Adds a contact; a blank relationship id gets a fresh one. Returns the relationship id. */
fun ZenrolorServer.addContact(
    dto: VoiceContactDto, domain: String? = null, phone: String? = null, email: String? = null,
    websiteId: String? = null, ids: MyContactIdsDto = MyContactIdsDto(), address: String? = null,
): String = synchronized(this) {
    val id = dto.relationshipId.ifBlank { newId("rel_") }
    directory.contacts[id] = Directory.Contact(dto.copy(relationshipId = id), domain?.lowercase(), phone, email, websiteId, ids, address)
    directory.contacts.getValue(id).flags += listOfNotNull("favorite".takeIf { dto.isFavorite }, "intimate".takeIf { dto.isIntimate })
    id
}

/** A profile the user can file contacts under (NativeProfileOption on the wire). */
fun ZenrolorServer.addProfile(id: String, label: String, displayName: String? = null, usageKind: String = "private") =
    synchronized(this) {
        directory.profiles[id] = buildJsonObject {
            put("id", id); put("label", label); put("display_name", displayName ?: label)
            put("avatar_url", null as String?); put("pseudonym", false); put("usage_kind", usageKind)
        }
    }

/** An access route (a phone line) for a contact; returns the route id. */
fun ZenrolorServer.addAccessRoute(
    relationshipId: String, phone: String, direction: String = "outgoing", label: String? = null, hasIdTag: Boolean = false,
): String = synchronized(this) {
    val id = newId("route_")
    directory.routes[id] = Directory.AccessRoute(id, relationshipId, direction, phone, label, hasIdTag)
    id
}

fun ZenrolorServer.addRecent(recent: VoiceRecentDto) = synchronized(this) { directory.recents.add(0, recent) }

/**
 * The recent a dialled session wrote (still in progress) takes the session's end: its release outcome,
 * else its state, in the words recents use.
 */
internal fun ZenrolorServer.settleRecent(s: VoiceClients.Session) = synchronized(this) {
    val end = when (val e = s.outcome ?: s.state) { "rejected" -> "declined"; "disconnected" -> "completed"; "cancelled" -> "missed"; else -> e }
    directory.recents.replaceAll { if (it.id == s.id && it.outcome == "in_progress") it.copy(outcome = end) else it }
}

fun ZenrolorServer.addSite(info: SiteInfoResponse, suggestion: BusinessSuggestionDto = BusinessSuggestionDto()) =
    synchronized(this) { directory.sites[info.domain.lowercase()] = Directory.Site(info, suggestion) }

// ---- routes -------------------------------------------------------------------------------

private fun ZenrolorServer.contact(call: Call): Directory.Contact =
    directory.contacts[call.req("relationship_id")] ?: throw Refused(404, "not_found")

/** The contact as the app sees it now: flags, avatar, chosen context and route count filled in. */
private fun ZenrolorServer.view(c: Directory.Contact): VoiceContactDto = c.dto.copy(
    contextId = c.contextId ?: c.dto.contextId,
    profileLabel = c.profileId?.let { directory.profiles[it]?.str("label") } ?: c.dto.profileLabel,
    isFavorite = "favorite" in c.flags,
    isIntimate = "intimate" in c.flags,
    avatarUrl = if (c.avatar != null) avatarUrl(c) else c.dto.avatarUrl,
    routeCount = directory.routes.values.count { it.relationshipId == c.dto.relationshipId && it.status == "active" },
)

private fun ZenrolorServer.avatarUrl(c: Directory.Contact): String =
    "$baseUrl/avatar/${c.dto.relationshipId}?v=${sha256(Base64.getEncoder().encodeToString(c.avatar!!)).take(12)}"

private fun ZenrolorServer.avatarAnswer(c: Directory.Contact) =
    enc(AvatarResponse(hasAvatar = c.avatar != null, previewUrl = c.avatar?.let { avatarUrl(c) }))

private fun domainOf(url: String): String? = runCatching {
    URI(if ("://" in url) url.trim() else "https://${url.trim()}").host?.lowercase()?.removePrefix("www.")
}.getOrNull()

private fun digits(s: String?) = s?.filter { it.isDigit() }?.takeLast(9)

private fun ZenrolorServer.access(route: Directory.AccessRoute) = buildJsonObject {
    put("id", route.id)
    put("direction", route.direction)
    put("label", route.label ?: if (route.direction == "outgoing") "Bellen" else "Gebeld worden")
    put("masked", "••• " + route.phone.filter { it.isDigit() }.takeLast(3))
    put("has_id_tag", route.hasIdTag)
    put("status", route.status)
}

internal fun ZenrolorServer.installDirectoryRoutes() {
    val c = ContactApi.PATH
    route(c, "options") { _ -> buildJsonObject { put("profiles", JsonArray(directory.profiles.values.toList())) } }
    route(c, "check") { call ->
        val domain = call.str("domain")?.let { domainOf(it) }
        val matches = directory.contacts.values.mapNotNull { ct ->
            val reason = when {
                domain != null && ct.domain?.removePrefix("www.") == domain -> "domain"
                call.str("website_id") != null && ct.websiteId == call.str("website_id") -> "website"
                call.str("phone") != null && digits(call.str("phone")) == digits(ct.phone) -> "phone"
                call.str("email") != null && call.str("email").equals(ct.email, ignoreCase = true) -> "email"
                else -> null
            } ?: return@mapNotNull null
            val profile = ct.profileId?.let { directory.profiles[it]?.str("label") } ?: ct.dto.profileLabel
            ExistingContactDto(ct.dto.relationshipId, ct.dto.displayName, profile, reason)
        }
        enc(ExistingContactsResponse(matches))
    }
    route(c, "site") { call ->
        val domain = domainOf(call.req("url")) ?: throw Refused(400, "invalid_url")
        val site = directory.sites[domain]
        enc(site?.info ?: SiteInfoResponse(known = false, domain = domain, canonical_url = "https://$domain/",
            panel = SharePanelDto(domain = domain, canonical_url = "https://$domain/")))
    }
    route(c, "suggest") { call ->
        val domain = domainOf(call.req("domain")) ?: throw Refused(400, "invalid_url")
        enc(directory.sites[domain]?.suggestion?.copy(ok = true, domain = domain)
            ?: BusinessSuggestionDto(ok = false, reason = "unknown_domain", domain = domain))
    }
    route(c, "create") { call ->
        val profileId = call.req("profile_id")
        if (profileId !in directory.profiles) throw Refused(404, "not_found")
        val id = addContact(
            VoiceContactDto(displayName = call.req("name"), contactType = "person"),
            phone = call.str("phone"), email = call.str("email"), websiteId = call.str("website_id"),
        )
        directory.contacts[id]!!.profileId = profileId
        enc(CreateContactResponse(id))
    }
    route(c, "ids") { call -> enc(contact(call).ids) }
    route(c, "avatar_get") { call -> avatarAnswer(contact(call)) }
    route(c, "avatar_set") { call ->
        val ct = contact(call)
        ct.avatar = runCatching { Base64.getDecoder().decode(call.req("image_base64")) }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: throw Refused(400, "invalid_image")
        avatarAnswer(ct)
    }
    route(c, "set_profile") { call ->
        val ct = contact(call)
        val profileId = call.req("profile_id")
        if (profileId !in directory.profiles) throw Refused(404, "not_found")
        ct.profileId = profileId
        ct.contextId = call.str("context_id")
        ok()
    }
    route(c, "set_flag") { call ->
        val ct = contact(call)
        val flag = call.req("flag")
        if (call.bool("enabled") ?: throw Refused(400, "invalid_body")) ct.flags += flag else ct.flags -= flag
        ok()
    }
    route(c, "directions") { call ->
        val ct = contact(call)
        val address = ct.address ?: ct.dto.channelActions?.addressLabel ?: throw Refused(404, "not_found")
        directory.directionRequests += ct.dto.relationshipId
        buildJsonObject {
            put("address", address)
            put("url", "geo:0,0?q=" + java.net.URLEncoder.encode(address, Charsets.UTF_8))
        }
    }

    val v = VoiceDialApi.PATH
    route(v, "contacts") { _ -> enc(VoiceContactsResponse(directory.contacts.values.map { view(it) })) }
    route(v, "lookup") { call ->
        val typed = call.req("input").filter { it.isDigit() }
        // A Dutch number is complete at 10 digits (06..., 020...) or 11 with the 31 prefix.
        val tail = typed.removePrefix("31").removePrefix("0")
        val phones = directory.contacts.values.map { ct ->
            ct to (listOfNotNull(ct.phone) + directory.routes.values
                .filter { it.relationshipId == ct.dto.relationshipId && it.status == "active" }.map { it.phone })
                .map { it.filter(Char::isDigit).removePrefix("31").removePrefix("0") }
        }
        val exact = phones.filter { (_, ps) -> tail.isNotEmpty() && tail in ps }.map { view(it.first) }
        val partial = phones.filter { (ct, ps) -> tail.length >= 3 && ps.any { it.startsWith(tail) } && view(ct) !in exact }
        enc(VoiceLookupResponse(
            complete = tail.length >= 9,
            known = exact.isNotEmpty(),
            match = exact.firstOrNull(),
            matches = exact,
            suggestions = partial.map { (ct, ps) ->
                VoicePhoneSuggestionDto(view(ct), "••• " + ps.first { it.startsWith(tail) }.takeLast(3))
            },
        ))
    }
    route(v, "recents") { _ -> enc(VoiceRecentsResponse(directory.recents.toList())) }
    route(v, "profiles") { call ->
        contact(call)
        enc(VoiceContextsResponse(directory.profiles.values.map { VoiceContextDto(it.str("id")!!, it.str("label")!!) }))
    }
    route(v, "access") { call ->
        val ct = contact(call)
        buildJsonObject {
            put("access", JsonArray(directory.routes.values
                .filter { it.relationshipId == ct.dto.relationshipId && it.status == "active" }.map { access(it) }))
        }
    }
    route(v, "access_add") { call ->
        contact(call)
        addAccessRoute(call.req("relationship_id"), call.req("phone"), label = call.str("label"))
        ok()
    }
    route(v, "access_rename") { call ->
        val r = directory.routes[call.req("route_id")] ?: throw Refused(404, "not_found")
        // No label key keeps the stored label (VoiceDialApi leaves a blank label out).
        call.str("label")?.takeIf { it.isNotBlank() }?.let { r.label = it }
        ok()
    }
    route(v, "access_remove") { call ->
        val r = directory.routes[call.req("route_id")] ?: throw Refused(404, "not_found")
        r.status = "removed"
        ok()
    }
    route(v, "start") { call ->
        val ct = contact(call)
        val seen = view(ct)
        when {
            !ct.dto.isZenrolor -> throw Refused(409, "counterparty_not_zenrolor")
            !ct.dto.callable || seen.routeCount == 0 -> throw Refused(409, "unavailable")
        }
        val contextId = call.str("context_id")
        if (contextId != null && contextId !in directory.profiles) throw Refused(404, "not_found")
        // The outgoing session also rings this device's clients: the app claims it and shows the call.
        val session = createVoiceSession(call.deviceId, "outgoing", ct.dto.displayName, ct.dto.relationshipLabel,
            contextId?.let { directory.profiles[it]?.str("label") } ?: seen.profileLabel, seen.avatarUrl)
        directory.recents.add(0, VoiceRecentDto(
            id = session, relationshipId = ct.dto.relationshipId, displayName = ct.dto.displayName,
            profileLabel = seen.profileLabel, direction = "outgoing", outcome = "in_progress",
            startedAt = Instant.now().toString(), provenance = listOf("zenrolor"),
        ))
        enc(VoiceStartResponse(session, "twilio"))
    }

    // Avatars are served as the bytes that were set.
    page("/avatar") { ex ->
        val bytes = directory.contacts[ex.requestURI.path.removePrefix("/avatar/")]?.avatar
        if (bytes == null) {
            reply(ex, 404, """{"error":"not_found"}""")
        } else {
            val png = bytes.size > 4 && bytes[1] == 'P'.code.toByte() && bytes[2] == 'N'.code.toByte()
            reply(ex, 200, bytes, if (png) "image/png" else "image/jpeg")
        }
    }
    admin("/admin/contact") { b ->
        val dto = json.decodeFromJsonElement<VoiceContactDto>(b["contact"] ?: JsonObject(emptyMap()))
        val ids = b["ids"]?.let { json.decodeFromJsonElement<MyContactIdsDto>(it) } ?: MyContactIdsDto()
        val id = addContact(dto, b.str("domain"), b.str("phone"), b.str("email"), b.str("website_id"), ids, b.str("address"))
        buildJsonObject { put("relationship_id", id) }
    }
    admin("/admin/profile") { b ->
        addProfile(b.str("id") ?: throw Refused(400, "invalid_body"), b.str("label") ?: throw Refused(400, "invalid_body"),
            b.str("display_name"), b.str("usage_kind") ?: "private")
        ok()
    }
    admin("/admin/access-route") { b ->
        val id = addAccessRoute(b.str("relationship_id") ?: throw Refused(400, "invalid_body"),
            b.str("phone") ?: throw Refused(400, "invalid_body"), b.str("direction") ?: "outgoing", b.str("label"),
            b.str("has_id_tag") == "true")
        buildJsonObject { put("route_id", id) }
    }
    admin("/admin/recent") { b -> addRecent(json.decodeFromJsonElement(b)); ok() }
    admin("/admin/site") { b ->
        addSite(json.decodeFromJsonElement(b["info"] ?: throw Refused(400, "invalid_body")),
            b["suggestion"]?.let { json.decodeFromJsonElement(it) } ?: BusinessSuggestionDto())
        ok()
    }
    areaStates["directory"] = {
        buildJsonObject {
            put("contacts", JsonArray(directory.contacts.values.map { ct ->
                buildJsonObject {
                    put("contact", enc(view(ct)))
                    put("profile_id", ct.profileId); put("context_id", ct.contextId)
                    put("flags", JsonArray(ct.flags.sorted().map { kotlinx.serialization.json.JsonPrimitive(it) }))
                    put("has_avatar", ct.avatar != null)
                }
            }))
            put("access_routes", JsonArray(directory.routes.values.map { access(it) }))
            put("recents", enc(directory.recents.toList()))
        }
    }
}
