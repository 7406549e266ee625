package nl.zenrolor.voicepilot.ui

import android.content.Intent
import nl.zenrolor.voicepilot.ComposeTesting
import nl.zenrolor.voicepilot.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ShareIntakeTest {
    @get:Rule val stub = StubServer()

    @After fun clear() = PendingShareDraft.clear()

    @Test fun sharedVCardAndTextReachShareFlow() {
        stub.pair()
        val vcard = "BEGIN:VCARD\nVERSION:3.0\nFN:Jan Jansen\nTEL:+31612345678\nEND:VCARD\n"
        for ((mime, text) in listOf("text/x-vcard" to vcard, "text/plain" to "Bel Jan morgen terug")) {
            val send = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_TEXT, text)
            val receiver = Robolectric.buildActivity(ShareReceiverActivity::class.java, send).setup().get()
            val next = shadowOf(receiver).nextStartedActivity
            assertEquals(NativeShellActivity::class.java.name, next.component?.className)
            val shell = Robolectric.buildActivity(NativeShellActivity::class.java, next).setup().get()
            assertTrue(ComposeTesting.texts(shell).toString(), ComposeTesting.texts(shell).any { it.startsWith("Gedeeld:") })
            // Handing the share to the web app ends the flow: the draft is cleared.
            ComposeTesting.click(shell, "Openen in de webapp")
            assertEquals(null, PendingShareDraft.current.value)
        }
    }
}
