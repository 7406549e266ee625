package nl.zenrolor.voicepilot.net

import java.net.URLEncoder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import nl.zenrolor.voicepilot.ZenrolorApp

/**
 * Browser sign-in: [start] gets a code, the user approves it at [approveUrl] in the browser,
 * [poll] reports the status and, once approved, the token hash to verify. Null means no answer.
 */
class BrowserLoginClient(
    private val credentials: () -> PilotCredentials? = { ZenrolorApp.credentials.load() },
    private val api: NativeApiClient = NativeApiClient(),
) {
    @Serializable
    data class Start(val code: String)

    /** [status]: pending, approved, denied or expired. */
    @Serializable
    data class Poll(val status: String, @SerialName("token_hash") val tokenHash: String? = null)

    // Without stored credentials, start and poll return null and send no request.
    fun start(): Start? = request(CanonicalJson.obj(linkedMapOf("action" to "start")))

    // Without credentials, the zenrolor.server system property or a built-in default is used; the
    // code is URL-encoded.
    fun approveUrl(code: String): String =
        (credentials()?.baseUrl ?: System.getProperty("zenrolor.server", "https://pairing-backend.example"))
            .trimEnd('/') + "/login/approve?code=" + URLEncoder.encode(code, "UTF-8")

    fun poll(code: String): Poll? = request(CanonicalJson.obj(linkedMapOf("action" to "poll", "code" to code)))

    // Every Failure collapses to null, so callers cannot tell a refused code from a network error.
    private inline fun <reified T> request(body: String): T? {
        val creds = credentials() ?: return null
        return (api.call<T>(creds, PATH, body) as? ApiResult.Ok)?.value
    }

    companion object {
        const val PATH = "/api/public/native/login"
    }
}
