package nl.zenrolor.voicepilot

import nl.zenrolor.voicepilot.net.DeviceDescription
import nl.zenrolor.voicepilot.net.PairingClient
import nl.zenrolor.voicepilot.net.PairingResult
import nl.zenrolor.voicepilot.net.PilotCredentials
import nl.zenrolor.voicepilot.stubs.server.ZenrolorServer
import nl.zenrolor.voicepilot.ui.DirectoryCache
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/**
 * The zenroLor stand-in for a Robolectric test: `@get:Rule val stub = StubServer()` starts it on a free
 * loopback port, points the app at it (`zenrolor.server`) with no pairing held, and stops it after.
 */
class StubServer : ExternalResource() {
    lateinit var server: ZenrolorServer
        private set

    override fun before() {
        server = ZenrolorServer().start()
        System.setProperty(PROPERTY, server.baseUrl)
        // Stored credentials are cleared, so each test starts unpaired.
        ZenrolorApp.credentials.clear()
        DirectoryCache.last = null // process-wide: the last test's directory would show first
    }

    override fun after() {
        server.stop()
        System.clearProperty(PROPERTY)
    }

    /** Pairs the app for real: a fresh code, redeemed by [PairingClient], handed to [ZenrolorApp.pair]. */
    fun pair(): PilotCredentials {
        val (result, creds) = PairingClient().redeem(server.baseUrl, server.mintPairingCode(), device)
        // Both the result and the credentials must say paired.
        check(result is PairingResult.Paired && creds != null) { "pairing refused: $result" }
        check(ZenrolorApp.instance.pair(creds)) { "app refused the credentials" }
        return creds
    }

    companion object {
        const val PROPERTY = "zenrolor.server"
        val device = DeviceDescription("Robolectric", "binding-test", "robolectric", "sdk35", "15", "test", null)

        /** Runs the main looper until [probe] gives a value; work on IO threads keeps running meanwhile. */
        fun <T : Any> await(timeoutMillis: Long = 5_000, probe: () -> T?): T {
            // A wall-clock limit, so a probe that never returns a value fails after five seconds
            // instead of hanging.
            val end = System.currentTimeMillis() + timeoutMillis
            while (true) {
                ShadowLooper.idleMainLooper()
                probe()?.let { return it }
                // The check comes after the probe, so a value that arrives right at the deadline
                // still counts.
                check(System.currentTimeMillis() < end) { "timed out" }
                // The sleep gives IO threads time between rounds.
                Thread.sleep(20)
            }
        }
    }
}
