/*
 * Tests NativeShellActivity's first screen and pairing by code scan. The scanner reads the system
 * property zenrolor.scan.payload: with none set the scan fails, and with one set its value is
 * scanned. clear() removes the property after each test, along with any share draft, so a later
 * test starts with a failing scan. awaitHome waits in two steps: first until credentials are
 * stored, then until the home tab label appears.
 */
package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.ComposeTesting
import nl.zenrolor.voicepilot.StubServer
import nl.zenrolor.voicepilot.ZenrolorApp
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ShellTest {
    @get:Rule val stub = StubServer()
    /**
     * This tab label marks the paired home screen for both tests.
     */
    private val HOME = "Instellingen" // a tab of the Dialer frame, the paired home

    @After fun clear() {
        System.clearProperty("zenrolor.scan.payload")
        PendingShareDraft.clear()
    }

    private fun launch() = Robolectric.buildActivity(NativeShellActivity::class.java).setup().get()

    private fun awaitHome(activity: NativeShellActivity) {
        StubServer.await { ComposeTesting.idle(); ZenrolorApp.credentials.load() }
        // The screen shows the connected state for 1.2 s (a real-time delay) before it routes home.
        StubServer.await { ComposeTesting.texts(activity).takeIf { HOME in it } }
    }

    @Test fun unpairedShowsPairingAndPairedShowsHome() {
        // The first launch happens before pairing. The test then pairs and builds a fresh
        // activity, which must skip the pairing screen.
        val first = ComposeTesting.texts(launch())
        println("First screen, unpaired: $first")
        assertTrue("Scan koppelcode" in first)
        stub.pair()
        val home = ComposeTesting.texts(launch())
        println("First screen, paired: $home")
        assertTrue(home.toString(), HOME in home && "Scan koppelcode" !in home)
    }

    @Test fun scannedCodePairsAndAFailedScanOpensTheManualField() {
        val activity = launch()
        ComposeTesting.click(activity, "Scan koppelcode")
        // No payload is set yet, so the scan task fails. The screen must then show a message
        // starting "Scannen lukt niet" and the manual "Koppel" field.
        assertTrue(ComposeTesting.texts(activity).any { it.startsWith("Scannen lukt niet") })
        assertTrue("Koppel" in ComposeTesting.texts(activity))
        // A fresh code minted by the stub server, behind PAIRING_QR_PREFIX, is what the second
        // scan returns.
        System.setProperty("zenrolor.scan.payload", PAIRING_QR_PREFIX + stub.server.mintPairingCode())
        ComposeTesting.click(activity, "Scan koppelcode")
        awaitHome(activity)
    }
}
