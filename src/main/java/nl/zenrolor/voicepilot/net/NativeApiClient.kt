/*
 * Sends every server request of the app as a blocking JSON POST over HttpURLConnection and turns
 * the answer into an ApiResult. post does the transport and the error mapping. call adds the
 * device headers, joins base URL and path, and decodes the body into the requested type, while ack
 * accepts any 2xx answer as Unit. The per-feature methods only pick a path and build a body,
 * mostly through body or a feature's own body helper, with the action name first. The credential
 * store and the event queue also use the lenient json and eventJson from the companion.
 */
package nl.zenrolor.voicepilot.net

import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.events.QueuedEvent
import nl.zenrolor.voicepilot.policy.PolicySyncResponse
import nl.zenrolor.voicepilot.voip.VoiceClientApi

/**
 * Blocking client for the zenroLor native API. Every call is a JSON POST to `creds.baseUrl + PATH`
 * with the device headers; the body's `"action"` selects the operation. Failures come back as
 * [ApiResult.Failure]: the server's `{"error": code}`, else `http_<status>`, `network_error` on IO.
 */
class NativeApiClient(
    /** Access token of the signed-in user, sent on the session check only. */
    private val userToken: () -> String? = { runCatching { ZenrolorApp.userSessions.current()?.accessToken }.getOrNull() },
) {

    /** POSTs [body] to [url] and decodes a 2xx answer with [decode]. */
    fun <T> post(url: String, body: String, headers: Map<String, String>, decode: (String) -> T): ApiResult<T> {
        // Building the URL or opening the connection happens before any request is sent; any
        // exception there, such as a malformed base URL, becomes network_error.
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Connecting and reading each get up to TIMEOUT_MS, so one call can block for well
                // over 10 seconds in total and must stay off the main thread.
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                // Caller headers are set after the defaults, so a caller can replace Content-Type
                // or Accept.
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
        } catch (_: Exception) {
            return ApiResult.Failure("network_error")
        }
        return try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and waits for the status line.
            val status = conn.responseCode
            // Non-2xx bodies come from errorStream, which can be null; orEmpty then gives empty
            // text, which falls through to http_<status>.
            val text = (if (status in 200..299) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (status !in 200..299) {
                val code = runCatching { json.decodeFromString<PairingError>(text).error }.getOrNull()
                // Example: a 403 whose JSON error field is revoked gives Failure(revoked). A 403
                // with a blank error, an empty body or non-JSON text gives Failure(http_403).
                ApiResult.Failure(code?.takeIf { it.isNotBlank() } ?: "http_$status")
            } else {
                // A 2xx body that the decoder rejects becomes invalid_response instead of an
                // exception.
                runCatching { ApiResult.Ok(decode(text)) }.getOrElse { ApiResult.Failure("invalid_response") }
            }
        } catch (_: IOException) {
            // IO errors while writing or reading, timeouts included, become network_error, and no
            // HTTP status is reported.
            ApiResult.Failure("network_error")
        } finally {
            // Once a connection exists, it is released on every path, errors included.
            conn.disconnect()
        }
    }

    // The device secret goes as a bearer token; these three headers identify the paired device on
    // every call.
    internal fun headers(c: PilotCredentials): Map<String, String> = mapOf(
        "X-Device-Id" to c.deviceId,
        "X-Credential-Id" to c.credentialId,
        "Authorization" to "Bearer ${c.deviceSecret}",
    )

    // Trailing slashes on the base URL are trimmed so the path joins with one slash: host/ plus
    // /api/x gives host/api/x. Extra headers are added last and override device headers of the
    // same name.
    internal inline fun <reified T> call(
        c: PilotCredentials,
        path: String,
        body: String,
        extra: Map<String, String> = emptyMap(),
    ): ApiResult<T> = post(c.baseUrl.trimEnd('/') + path, body, headers(c) + extra) { json.decodeFromString<T>(it) }

    /** Calls whose answer is only an acknowledgement. */
    private fun ack(c: PilotCredentials, path: String, body: String): ApiResult<Unit> =
        post(c.baseUrl.trimEnd('/') + path, body, headers(c)) { }

    // The action is always the first key, and fields follow in argument order; a field named
    // action would replace its value in place.
    private fun body(action: String, vararg fields: Pair<String, Any?>): String =
        CanonicalJson.obj(linkedMapOf<String, Any?>("action" to action).apply { putAll(fields) })

    // --- voice-lab: policy, capabilities, events ---

    fun syncPolicy(creds: PilotCredentials, knownVersion: String?, explicit: Boolean): ApiResult<PolicySyncResponse> =
        call(creds, VOICE_LAB_PATH, body("policy_sync", "known_policy_version" to knownVersion, "explicit" to explicit))

    // Reports the device's dialer and screening status and its lines, stamped with the app
    // version, the OS release and the current time as an ISO instant.
    fun reportCapabilities(
        creds: PilotCredentials,
        dialerStatus: String,
        lines: List<NativeLineReport>,
        screeningRole: String,
    ): ApiResult<Unit> = ack(
        creds,
        VOICE_LAB_PATH,
        CapabilityReport.body(
            deviceId = creds.deviceId,
            dialerStatus = dialerStatus,
            lines = lines,
            appVersion = APP_VERSION,
            screeningStatus = screeningRole,
            osVersion = Build.VERSION.RELEASE,
            measuredAt = Instant.now().toString(),
        ),
    )

    /** Sends a batch of queued events for [runId]; the server answers how many it accepted. */
    fun sendEvents(creds: PilotCredentials, runId: String, events: List<QueuedEvent>): ApiResult<EventsAccepted> {
        // Each event is already serialized by eventJson, so the payload is assembled as text:
        // action, run_id, then the events array.
        val items = events.joinToString(",", "[", "]") { eventJson(it) }
        val payload = "{" + CanonicalJson.field("action", "events") + "," + CanonicalJson.field("run_id", runId) +
            ",\"events\":" + items + "}"
        // EventTransport treats any Ok here as delivery of the whole batch and removes every sent
        // nonce from its queue.
        return call(creds, VOICE_LAB_PATH, payload)
    }

    // --- call forwarding (CFB) and one-shot overrides ---

    fun announceCfb(
        creds: PilotCredentials,
        lineKey: String,
        callerKey: String?,
        contextRef: String?,
        canvasRunId: String?,
    ): ApiResult<CfbAnnounceResponse> =
        call(creds, CfbApi.PATH, CfbApi.announceBody(lineKey, callerKey, contextRef, canvasRunId))

    // An outcome report needs only an acknowledgement, so the answer body is not decoded.
    fun reportCfbOutcome(credentials: PilotCredentials, sessionId: String, outcome: String, reason: String?): ApiResult<Unit> =
        ack(credentials, CfbApi.PATH, CfbApi.outcomeBody(sessionId, outcome, reason))

    fun consumeOneShot(creds: PilotCredentials, overrideId: String, lineKey: String, reason: String): ApiResult<OneShotConsumeResponse> =
        call(creds, OneShotApi.PATH, OneShotApi.consumeBody(overrideId, lineKey, reason))

    // --- voice client (VoIP) ---

    fun registerVoiceClient(creds: PilotCredentials, pushToken: String?): ApiResult<VoiceClientRegistration> =
        call(creds, VoiceClientApi.PATH, VoiceClientApi.registerBody(creds.deviceId, APP_VERSION, pushToken))

    // Heartbeats send the push token and app version again; any 2xx counts as success.
    fun heartbeatVoiceClient(creds: PilotCredentials, clientId: String, pushToken: String?): ApiResult<Unit> =
        ack(creds, VoiceClientApi.PATH, VoiceClientApi.heartbeatBody(clientId, pushToken, APP_VERSION))

    fun voiceClientToken(creds: PilotCredentials, clientId: String): ApiResult<VoiceClientToken> =
        call(creds, VoiceClientApi.PATH, VoiceClientApi.clientTokenBody(clientId))

    fun claimVoiceSession(creds: PilotCredentials, clientId: String, voiceSessionId: String): ApiResult<VoiceSessionClaim> =
        call(creds, VoiceClientApi.PATH, VoiceClientApi.sessionClaimBody(clientId, voiceSessionId))

    fun releaseVoiceSession(creds: PilotCredentials, clientId: String, voiceSessionId: String, outcome: String): ApiResult<Unit> =
        ack(creds, VoiceClientApi.PATH, VoiceClientApi.sessionReleaseBody(clientId, voiceSessionId, outcome))

    /** Asks the server to ring this device's voice client with a test call. */
    fun deliverVoiceTest(
        creds: PilotCredentials,
        clientId: String?,
        jti: String,
        title: String,
        voiceTitle: String,
        spoken: String,
    ): ApiResult<VoiceDeliverResponse> = call(
        creds,
        VoiceClientApi.PATH,
        body("deliver", "client_id" to clientId, "jti" to jti, "title" to title, "voice_title" to voiceTitle, "spoken" to spoken),
    )

    // --- user session ---

    fun sessionCheck(creds: PilotCredentials): ApiResult<SessionCheckDto> =
        call(creds, SESSION_PATH, body("check"), userToken()?.let { mapOf("X-User-Session" to it) }.orEmpty())

    // --- contacts ---

    fun lookupSite(creds: PilotCredentials, url: String): ApiResult<SiteInfoResponse> =
        call(creds, ContactApi.PATH, ContactApi.siteBody(url))

    fun checkExistingContact(
        creds: PilotCredentials,
        domain: String?,
        websiteId: String?,
        phone: String?,
        email: String?,
    ): ApiResult<ExistingContactsResponse> =
        call(creds, ContactApi.PATH, ContactApi.checkBody(domain, websiteId, phone, email))

    fun listContactOptions(creds: PilotCredentials): ApiResult<ContactOptionsResponse> =
        call(creds, ContactApi.PATH, ContactApi.optionsBody())

    fun suggestBusiness(creds: PilotCredentials, domain: String): ApiResult<BusinessSuggestionDto> =
        call(creds, ContactApi.PATH, ContactApi.suggestBody(domain))

    fun createContact(
        creds: PilotCredentials,
        name: String,
        email: String?,
        phone: String?,
        profileId: String,
        websiteId: String?,
    ): ApiResult<CreateContactResponse> =
        call(creds, ContactApi.PATH, ContactApi.createBody(name, email, phone, profileId, websiteId))

    /** Hands a share to the server for the web app to pick up. */
    fun handOffShare(creds: PilotCredentials, text: String): ApiResult<ShareHandoffResponse> =
        call(creds, ShareApi.PATH, ShareApi.createBody(creds.deviceId, text))

    // The body comes from the local helper rather than from ContactApi, under the same contacts
    // path.
    fun contactIds(creds: PilotCredentials, relationshipId: String): ApiResult<MyContactIdsDto> =
        call(creds, ContactApi.PATH, body("ids", "relationship_id" to relationshipId))

    fun getContactAvatar(creds: PilotCredentials, relationshipId: String): ApiResult<AvatarResponse> =
        call(creds, ContactApi.PATH, body("avatar_get", "relationship_id" to relationshipId))

    // The image travels base64-encoded inside the JSON body.
    fun setContactAvatar(creds: PilotCredentials, relationshipId: String, imageBase64: String): ApiResult<AvatarResponse> =
        call(creds, ContactApi.PATH, body("avatar_set", "relationship_id" to relationshipId, "image_base64" to imageBase64))

    fun setContactProfile(creds: PilotCredentials, relationshipId: String, profileId: String, contextId: String?): ApiResult<Unit> =
        ack(
            creds,
            ContactApi.PATH,
            body("set_profile", "relationship_id" to relationshipId, "profile_id" to profileId, "context_id" to contextId),
        )

    fun setContactFlag(creds: PilotCredentials, relationshipId: String, flag: String, enabled: Boolean): ApiResult<Unit> =
        ack(creds, ContactApi.PATH, body("set_flag", "relationship_id" to relationshipId, "flag" to flag, "enabled" to enabled))

    // Returns the raw JsonObject and leaves the shape of the directions to the caller.
    fun merchantDirections(creds: PilotCredentials, relationshipId: String): ApiResult<JsonObject> =
        call(creds, ContactApi.PATH, body("directions", "relationship_id" to relationshipId))

    // --- voice dial (server directory) ---

    fun voiceContacts(creds: PilotCredentials): ApiResult<VoiceContactsResponse> =
        call(creds, VoiceDialApi.PATH, VoiceDialApi.contactsBody())

    fun voiceRecents(creds: PilotCredentials): ApiResult<VoiceRecentsResponse> =
        call(creds, VoiceDialApi.PATH, VoiceDialApi.recentsBody())

    fun startVoiceCall(creds: PilotCredentials, relationshipId: String, contextId: String?): ApiResult<VoiceStartResponse> =
        call(creds, VoiceDialApi.PATH, VoiceDialApi.startBody(relationshipId, contextId))

    fun voiceAccess(creds: PilotCredentials, relationshipId: String): ApiResult<VoiceAccessResponse> =
        call(creds, VoiceDialApi.PATH, VoiceDialApi.accessBody(relationshipId))

    fun voiceProfiles(creds: PilotCredentials, relationshipId: String): ApiResult<VoiceContextsResponse> =
        call(creds, VoiceDialApi.PATH, VoiceDialApi.profilesBody(relationshipId))

    // Renaming and removing an access route only need an acknowledgement.
    fun renameAccess(creds: PilotCredentials, routeId: String, label: String?): ApiResult<Unit> =
        ack(creds, VoiceDialApi.PATH, VoiceDialApi.accessRenameBody(routeId, label))

    fun removeAccess(creds: PilotCredentials, routeId: String): ApiResult<Unit> =
        ack(creds, VoiceDialApi.PATH, VoiceDialApi.accessRemoveBody(routeId))

    // --- cards ---

    fun listCards(creds: PilotCredentials): ApiResult<CardsResponse> = call(creds, CARDS_PATH, body("list"))

    fun contactCardMeta(creds: PilotCredentials): ApiResult<CardMetaResponse> = call(creds, CARDS_PATH, body("meta"))

    fun deleteCard(creds: PilotCredentials, id: String): ApiResult<Unit> = ack(creds, CARDS_PATH, body("delete", "id" to id))

    // --- mail ---

    fun mailOverview(creds: PilotCredentials): ApiResult<MailOverviewResponse> = call(creds, MAIL_PATH, body("overview"))

    fun mailComposeContext(creds: PilotCredentials, aliasId: String): ApiResult<MailComposeContextDto> =
        call(creds, MAIL_PATH, body("compose_context", "alias_id" to aliasId))

    fun readMail(creds: PilotCredentials, id: String): ApiResult<MailDetailResponse> =
        call(creds, MAIL_PATH, body("read", "id" to id))

    fun deleteMail(creds: PilotCredentials, id: String): ApiResult<Unit> = ack(creds, MAIL_PATH, body("delete", "id" to id))

    /** The payload's own fields follow the action. */
    fun sendMail(creds: PilotCredentials, payload: JsonObject): ApiResult<Unit> =
        ack(creds, MAIL_PATH, JsonObject(mapOf("action" to JsonPrimitive("send")) + payload).toString())

    // As with send, the payload's keys follow the action. A payload key named action would replace
    // save_draft in place, because the right-hand map wins in Kotlin map plus.
    fun saveMailDraft(creds: PilotCredentials, payload: JsonObject): ApiResult<Unit> =
        ack(creds, MAIL_PATH, JsonObject(mapOf("action" to JsonPrimitive("save_draft")) + payload).toString())

    companion object {
        // The voice-lab path serves policy sync, capability reports and events, which are told
        // apart only by action.
        const val VOICE_LAB_PATH = "/api/public/native/voice-lab"
        const val SESSION_PATH = "/api/public/native/session"
        const val MAIL_PATH = "/api/public/native/mail"
        const val CARDS_PATH = "/api/public/native/cards"
        // Sent in capability reports and in voice client registration and heartbeat.
        const val APP_VERSION = "0.8.10-test"
        // In milliseconds, applied separately to connecting and to reading.
        private const val TIMEOUT_MS = 10_000

        /** One queued event in its sent shape. */
        fun eventJson(q: QueuedEvent): String {
            // The fixed fields go through CanonicalJson.obj, and its closing brace is cut off so
            // the metadata object can be appended before a new one. This relies on obj output
            // ending in a brace. occurred_at is the ISO form of the millis, for example 0 gives
            // 1970-01-01T00:00:00Z.
            val e = q.event
            return CanonicalJson.obj(
                linkedMapOf(
                    "nonce" to q.nonce,
                    "type" to e.type.wire,
                    "stage" to e.stage.wire,
                    "occurred_at" to Instant.ofEpochMilli(e.occurredAtMillis).toString(),
                    "provider_code" to e.providerCode,
                    "error_code" to e.errorCode,
                ),
            ).dropLast(1) + ",\"metadata\":" + CanonicalJson.obj(e.metadata) + "}"
        }

        /** Lenient decoder shared by the net clients: unknown keys are skipped, absent nullables are null. */
        val json = Json {
            ignoreUnknownKeys = true
            // This also makes encoding omit null properties, so saved credentials leave out null
            // fields.
            explicitNulls = false
            // A null or unknown enum value for a non-nullable property that has a default takes
            // the default instead of failing the decode.
            coerceInputValues = true
        }
    }
}
