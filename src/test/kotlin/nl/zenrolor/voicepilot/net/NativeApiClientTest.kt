/*
 * Tests how NativeApiClient maps failures and how expiry strings are parsed. A plain JDK
 * HttpServer on loopback answers 503 with an HTML body. Once it is stopped, the same URL no longer
 * answers. Expiry strings that cannot be parsed give 0, which counts as already expired.
 */
package nl.zenrolor.voicepilot.net

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test

/** Error mapping of the wire protocol beyond the `{"error":code}` case, and the fail-closed expiry rule. */
class NativeApiClientTest {

    private fun creds(base: String) = PilotCredentials("dev", "cred", "secret", base)

    @Test
    fun nonJsonErrorBecomesHttpStatusAndDeadServerBecomesNetworkError() {
        // Port 0 lets the OS pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val bytes = "<html>down</html>".toByteArray()
            ex.sendResponseHeaders(503, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            // An error body that is not JSON maps to http_ followed by the status code.
            assertEquals(ApiResult.Failure("http_503"), NativeApiClient().listCards(creds(base)))
        } finally {
            server.stop(0)
        }
        // After stop(0) nothing listens on the port, so the same call fails as network_error.
        assertEquals(ApiResult.Failure("network_error"), NativeApiClient().listCards(creds(base)))
    }

    @Test
    fun unparseableExpiryCountsAsExpired() {
        assertEquals(0L, CfbApi.expiryMillis("tomorrow"))
        assertEquals(0L, OneShotApi.expiryMillis(""))
        // One second after the epoch gives 1_000 ms.
        assertEquals(1_000L, OneShotApi.expiryMillis("1970-01-01T00:00:01Z"))
    }
}
