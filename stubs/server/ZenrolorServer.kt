// Stand-in for the zenroLor server (which cannot be had here): a small working replacement on the
// JDK's HttpServer, state in memory, loopback only. It serves the calls net/NativeApiClient makes.
//
// How an area file adds its routes (see DirectoryRoutes.kt, AccountRoutes.kt, VoiceClientRoutes.kt):
//  - declare its state in a class and reach it with `area { MyArea(this) }` (one instance per server);
//  - write `internal fun ZenrolorServer.installMyRoutes()` calling `route(PATH, "action") { call -> ... }`
//    (device-authenticated; `call.device` is the caller, `call.body` the JSON body; return the answer
//    JSON, `ok()` for `{"ok":true}`, throw `Refused(status, "code")` for `{"error":"code"}`),
//    `admin("/admin/name") { body -> ... }` for its admin calls and `page("/path") { ex -> ... }` for GETs;
//    and `areaStates["name"] = { ... }` to show its state under `/admin/state`;
//  - add its install call to `installAreas()` below (one line). VoiceClientRoutes.kt is the voip helper's.
// Run alone: `main` below (port from args, default 8787); the pom's exec plugin points at it.
package nl.zenrolor.voicepilot.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import nl.zenrolor.voicepilot.net.OneShotConsumeResponse
import nl.zenrolor.voicepilot.net.PairingResponse
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors

/** An answer `{"error": code}` with HTTP [status]. */
class Refused(val status: Int, val code: String) : RuntimeException(code)

/** One device-authenticated call: the caller's [device], the JSON [body] and the request headers. */
class Call(val device: ZenrolorServer.Device?, val body: JsonObject, val exchange: HttpExchange?) {
    fun header(name: String): String? = exchange?.requestHeaders?.getFirst(name)
    fun str(key: String): String? = body.str(key)
    fun req(key: String): String = str(key)?.takeIf { it.isNotBlank() } ?: throw Refused(400, "invalid_body")
    fun bool(key: String): Boolean? = (body[key] as? JsonPrimitive)?.booleanOrNull
    val deviceId: String get() = device?.deviceId ?: throw Refused(401, "invalid_credential")
}

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

class ZenrolorServer {
    class Device(
        val deviceId: String,
        val credentialId: String,
        val secretHash: String,
        val account: String,
        val description: JsonObject,
        @Volatile var revoked: Boolean = false,
    )

    class PairingCode(val code: String, val account: String, val expiresAt: Long, var usedBy: String? = null)

    class Policy(val bundle: JsonElement?, val version: String, val runId: String?)

    class CfbSession(
        val sessionId: String, val deviceId: String, val lineKey: String, val callerKey: String?,
        val contextRef: String?, val canvasRunId: String?, val marker: String, val expiresAt: Instant,
        var outcome: String? = null, var reason: String? = null,
    )

    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
    private val random = SecureRandom()
    private var http: HttpServer? = null
    private val routes = HashMap<String, (Call) -> JsonElement>()
    private val openRoutes = HashSet<String>()
    private val adminRoutes = HashMap<String, (JsonObject) -> JsonElement>()
    private val pages = HashMap<String, (HttpExchange) -> Unit>()
    private val areas = HashMap<Class<*>, Any>()

    /** Area files add what they hold to `/admin/state` here. */
    val areaStates = LinkedHashMap<String, () -> JsonElement>()

    // State; every handler runs under the server's lock.
    val devices = LinkedHashMap<String, Device>()
    val pairingCodes = LinkedHashMap<String, PairingCode>()
    val policies = HashMap<String, Policy>()
    val policySyncs = ArrayList<JsonObject>()
    val capabilities = LinkedHashMap<String, JsonObject>()
    val events = LinkedHashMap<String, MutableList<JsonObject>>()
    val cfbSessions = LinkedHashMap<String, CfbSession>()
    val oneShotConsumptions = ArrayList<JsonObject>()
    private val failedRedeems = ArrayList<Long>()

    /** Account a pairing code binds its device to when none is named. */
    var defaultAccount = "pilot@zenrolor.test"

    init {
        installCoreRoutes()
        installAreas()
    }

    private fun installAreas() {
        installDirectoryRoutes()
        installAccountRoutes()
        installVoiceClientRoutes()
        installShareRoutes()
    }

    // ---- plumbing ----------------------------------------------------------------------------

    fun route(path: String, action: String, open: Boolean = false, handler: (Call) -> JsonElement) {
        routes["$path#$action"] = handler
        if (open) openRoutes += "$path#$action"
    }

    fun admin(path: String, handler: (JsonObject) -> JsonElement) { adminRoutes[path] = handler }

    fun page(path: String, handler: (HttpExchange) -> Unit) { pages[path] = handler }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> area(type: Class<T>, make: () -> T): T = synchronized(this) { areas.getOrPut(type, make) as T }

    inline fun <reified T : Any> area(noinline make: () -> T): T = area(T::class.java, make)

    fun ok(): JsonElement = buildJsonObject { put("ok", true) }

    inline fun <reified T> enc(value: T): JsonElement = json.encodeToJsonElement(value)

    fun newId(prefix: String, bytes: Int = 9): String {
        val b = ByteArray(bytes).also { random.nextBytes(it) }
        return prefix + b.joinToString("") { "%02x".format(it) }
    }

    fun newCode(length: Int = 8): String {
        // No 0/O/1/I, so a typed code is not misread.
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
    }

    fun secret(bytes: Int = 32): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

    fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    val baseUrl: String get() = "http://127.0.0.1:${http?.address?.port ?: error("not started")}"

    fun start(port: Int = 0): ZenrolorServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { ex -> ex.use { serve(it) } }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "zenrolor-stub").apply { isDaemon = true } }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
        (http?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        http = null
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        try {
            val page = pages.entries.firstOrNull { path == it.key || path.startsWith(it.key + "/") }?.value
            if (page != null && ex.requestMethod == "GET") {
                synchronized(this) { page(ex) }
                return
            }
            if (ex.requestMethod != "POST") throw Refused(405, "method_not_allowed")
            val text = ex.requestBody.readBytes().decodeToString()
            val body = try {
                if (text.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(text).jsonObject
            } catch (e: Exception) {
                throw Refused(400, "invalid_body")
            }
            val answer = synchronized(this) {
                adminRoutes[path]?.invoke(body) ?: run {
                    val key = "$path#${body.str("action")}"
                    val handler = routes[key] ?: throw Refused(if (routes.keys.any { it.startsWith("$path#") }) 400 else 404,
                        if (routes.keys.any { it.startsWith("$path#") }) "unknown_action" else "not_found")
                    handler(Call(if (key in openRoutes) null else authenticate(ex), body, ex))
                }
            }
            reply(ex, 200, answer.toString())
        } catch (r: Refused) {
            reply(ex, r.status, buildJsonObject { put("error", r.code) }.toString())
        } catch (e: IllegalArgumentException) {
            // Includes kotlinx SerializationException: admin JSON that does not fit the DTO.
            reply(ex, 400, buildJsonObject { put("error", "invalid_body") }.toString())
        } catch (e: Exception) {
            reply(ex, 500, buildJsonObject { put("error", "internal") }.toString())
        }
    }

    private fun authenticate(ex: HttpExchange): Device {
        val h = ex.requestHeaders
        val device = devices[h.getFirst("X-Device-Id") ?: ""]
        val bearer = h.getFirst("Authorization")?.removePrefix("Bearer ")
        if (device == null || device.revoked || device.credentialId != h.getFirst("X-Credential-Id") ||
            bearer == null || sha256(bearer) != device.secretHash
        ) throw Refused(401, "invalid_credential")
        return device
    }

    fun reply(ex: HttpExchange, status: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        reply(ex, status, bytes, type)
    }

    fun reply(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    // ---- admin, in-process -------------------------------------------------------------------

    /** A fresh single-use pairing code for [account], valid for [ttlMillis]. */
    fun mintPairingCode(ttlMillis: Long = 10 * 60_000L, account: String = defaultAccount): String = synchronized(this) {
        val code = newCode()
        pairingCodes[code] = PairingCode(code, account, System.currentTimeMillis() + ttlMillis)
        code
    }

    /** The policy [deviceId] syncs: [bundleJson] (a VoicePolicyBundle as JSON), its [version] and the active run. */
    fun setPolicy(deviceId: String, bundleJson: String?, version: String, runId: String? = null) = synchronized(this) {
        policies[deviceId] = Policy(bundleJson?.let { json.parseToJsonElement(it) }, version, runId)
    }

    /** Changes only the active run id of [deviceId]'s policy. */
    fun setActiveRun(deviceId: String, runId: String?) = synchronized(this) {
        val p = policies[deviceId] ?: throw Refused(404, "not_found")
        policies[deviceId] = Policy(p.bundle, p.version, runId)
    }

    fun revokeDevice(deviceId: String) = synchronized(this) { devices[deviceId]?.revoked = true }

    fun eventsFor(runId: String): List<JsonObject> = synchronized(this) { events[runId]?.toList().orEmpty() }

    // ---- core routes: pairing, voice-lab (policy, capabilities, events), CFB, one-shot ----------

    private fun installCoreRoutes() {
        route(PAIRING, "redeem", open = true) { call ->
            val now = System.currentTimeMillis()
            failedRedeems.removeAll { it < now - 60_000 }
            if (failedRedeems.size >= 10) throw Refused(429, "rate_limited")
            val code = call.str("code")?.trim()?.uppercase()
            val entry = code?.let { pairingCodes[it] }
            val refusal = when {
                entry == null -> Refused(400, "invalid_code")
                entry.usedBy != null -> Refused(409, "already_used")
                entry.expiresAt <= now -> Refused(410, "expired")
                else -> null
            }
            if (refusal != null) {
                failedRedeems += now
                throw refusal
            }
            val secret = secret()
            val device = Device(newId("dev_"), newId("cred_"), sha256(secret), entry!!.account,
                call.body["device"] as? JsonObject ?: JsonObject(emptyMap()))
            devices[device.deviceId] = device
            entry.usedBy = device.deviceId
            enc(PairingResponse(device.deviceId, device.credentialId, secret))
        }
        route(VOICE_LAB, "policy_sync") { call ->
            val known = call.str("known_policy_version")
            policySyncs += buildJsonObject {
                put("device_id", call.deviceId); put("known_policy_version", known); put("explicit", call.bool("explicit"))
            }
            val p = policies[call.deviceId] ?: throw Refused(404, "not_configured")
            val unchanged = known != null && known == p.version
            buildJsonObject {
                put("unchanged", unchanged)
                put("policy_version", p.version)
                // The stored bundle's schema; without one the app's default applies.
                (p.bundle as? JsonObject)?.get("schemaVersion")?.let { put("schema_version", it) }
                p.runId?.let { put("active_run_id", it) }
                if (!unchanged && p.bundle != null) put("bundle", p.bundle)
            }
        }
        route(VOICE_LAB, "capabilities") { call ->
            if (call.str("device_id") != call.deviceId) throw Refused(403, "device_mismatch")
            capabilities[call.deviceId] = call.body
            ok()
        }
        route(VOICE_LAB, "events") { call ->
            val runId = call.req("run_id")
            val batch = call.body["events"] as? JsonArray ?: throw Refused(400, "invalid_body")
            val stored = events.getOrPut(runId) { ArrayList() }
            // A resent batch (retry after a lost answer) is acknowledged again but stored once.
            for (e in batch) {
                val event = e as? JsonObject ?: throw Refused(400, "invalid_body")
                val nonce = event.str("nonce") ?: throw Refused(400, "invalid_body")
                if (stored.none { it.str("nonce") == nonce }) {
                    stored += JsonObject(event + ("device_id" to JsonPrimitive(call.deviceId)))
                }
            }
            buildJsonObject { put("accepted", batch.size) }
        }
        route(CFB, "announce") { call ->
            val s = CfbSession(
                newId("cfb_"), call.deviceId, call.req("line_key"), call.str("caller_key"),
                call.str("context_ref"), call.str("canvas_run_id"),
                "ZR" + (1..6).joinToString("") { random.nextInt(10).toString() },
                Instant.now().plusSeconds(120),
            )
            cfbSessions[s.sessionId] = s
            buildJsonObject { put("session_id", s.sessionId); put("marker", s.marker); put("expires_at", s.expiresAt.toString()) }
        }
        route(CFB, "outcome") { call ->
            val s = cfbSessions[call.req("session_id")]?.takeIf { it.deviceId == call.deviceId }
                ?: throw Refused(404, "not_found")
            s.outcome = call.req("outcome")
            s.reason = call.str("reason")
            ok()
        }
        route(ONE_SHOT, "consume") { call ->
            val overrideId = call.req("override_id")
            val first = oneShotConsumptions.none { it.str("override_id") == overrideId && it.str("device_id") == call.deviceId }
            if (first) {
                oneShotConsumptions += buildJsonObject {
                    put("device_id", call.deviceId); put("override_id", overrideId)
                    put("line_key", call.str("line_key")); put("reason", call.str("reason"))
                }
            }
            enc(OneShotConsumeResponse(consumed = first))
        }

        admin("/admin/pairing-code") { b ->
            val code = mintPairingCode(b.str("ttl_millis")?.toLongOrNull() ?: 600_000L, b.str("account") ?: defaultAccount)
            buildJsonObject { put("code", code) }
        }
        admin("/admin/policy") { b ->
            val bundle = b["bundle"]?.takeIf { it !is JsonNull }
            policies[b.str("device_id") ?: throw Refused(400, "invalid_body")] =
                Policy(if (bundle is JsonPrimitive) json.parseToJsonElement(bundle.content) else bundle,
                    b.str("version") ?: throw Refused(400, "invalid_body"), b.str("run_id"))
            ok()
        }
        admin("/admin/revoke-device") { b -> revokeDevice(b.str("device_id") ?: ""); ok() }
        admin("/admin/state") { _ ->
            buildJsonObject {
                put("devices", JsonArray(devices.values.map { d ->
                    buildJsonObject {
                        put("device_id", d.deviceId); put("account", d.account); put("revoked", d.revoked)
                        put("device", d.description)
                    }
                }))
                put("policy_syncs", JsonArray(policySyncs))
                put("capabilities", JsonObject(capabilities))
                put("events", JsonObject(events.mapValues { JsonArray(it.value) }))
                put("cfb_sessions", JsonArray(cfbSessions.values.map { s ->
                    buildJsonObject {
                        put("session_id", s.sessionId); put("device_id", s.deviceId); put("line_key", s.lineKey)
                        put("caller_key", s.callerKey); put("marker", s.marker); put("expires_at", s.expiresAt.toString())
                        put("outcome", s.outcome); put("reason", s.reason)
                    }
                }))
                put("one_shot_consumptions", JsonArray(oneShotConsumptions))
                areaStates.forEach { (k, v) -> put(k, v()) }
            }
        }
    }

    companion object {
        const val PAIRING = "/api/public/native/pairing"
        const val VOICE_LAB = "/api/public/native/voice-lab"
        const val CFB = "/api/public/native/cfb"
        const val ONE_SHOT = "/api/public/native/one-shot"
    }
}

/** Runs the stand-in alone: `[port]` (default 8787), on 127.0.0.1, until the process is stopped. */
fun main(args: Array<String>) {
    val server = ZenrolorServer().start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    println("zenroLor stand-in on ${server.baseUrl} (admin under ${server.baseUrl}/admin/)")
    Thread.currentThread().join()
}
