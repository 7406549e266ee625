/*
 * Tests the share intake path. An ACTION_SEND intent goes to ShareReceiverActivity, which stores a
 * draft in PendingShareDraft and starts NativeShellActivity. Each test builds the shell from that
 * started intent and drives it by its visible labels through ComposeTesting.
 * PendingShareDraft.current is state that outlives one activity: tests poll it to see a flow end
 * (it becomes null), and clear() resets it after each test so no draft carries over. The stub
 * server records handoffs and holds the profiles and contacts used to check results.
 */
package nl.zenrolor.voicepilot.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import nl.zenrolor.voicepilot.ComposeTesting
import nl.zenrolor.voicepilot.StubServer
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.stubs.server.addProfile
import nl.zenrolor.voicepilot.stubs.server.directory
import nl.zenrolor.voicepilot.stubs.server.shareHandoffs
import java.io.ByteArrayInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ShareIntakeTest {
    @get:Rule val stub = StubServer()

    private val vcard = "BEGIN:VCARD\nVERSION:3.0\nFN:Jan Jansen\nTEL:+31612345678\nEND:VCARD\n"

    /**
     * PendingShareDraft is reached without an instance, so its draft would survive into the next
     * test without this reset.
     */
    @After fun clear() = PendingShareDraft.clear()

    @Test fun sharedVCardAndTextReachShareFlow() {
        stub.pair()
        // Both shares run the full flow against one paired device. Handoffs therefore accumulate
        // in share order: first the vCard, then the plain text.
        for ((mime, text) in listOf("text/x-vcard" to vcard, "text/plain" to "Bel Jan morgen terug")) {
            val send = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_TEXT, text)
            val receiver = Robolectric.buildActivity(ShareReceiverActivity::class.java, send).setup().get()
            // The receiver shows nothing itself. The test takes the intent it started and checks
            // that it targets NativeShellActivity.
            val next = shadowOf(receiver).nextStartedActivity
            assertEquals(NativeShellActivity::class.java.name, next.component?.className)
            val shell = Robolectric.buildActivity(NativeShellActivity::class.java, next).setup().get()
            // The message argument prints every visible text if the assertion fails.
            assertTrue(ComposeTesting.texts(shell).toString(), ComposeTesting.texts(shell).any { it.startsWith("Gedeeld:") })
            // Handing the share to the web app ends the flow: the draft is cleared.
            ComposeTesting.click(shell, "Openen in de webapp")
            // true.takeIf yields null while a draft remains, so await keeps polling until the
            // handoff has cleared it.
            StubServer.await { true.takeIf { PendingShareDraft.current.value == null } }
        }
        // The list comparison checks both the categories and their order: "contact" for the vCard,
        // then "text" for the plain note.
        assertEquals(listOf("contact", "text"), stub.server.shareHandoffs.handoffs.values.map { it.category })
    }

    @Test fun vCardFileWithCrlfAndAFoldedLineReadsLikeTheText() {
        // This URI exists only as a stream registered on the shadow content resolver.
        val file = Uri.parse("content://files.example/jan.vcf")
        // "FN:Jan Jan" followed by a CRLF and " sen" is a folded vCard line. Unfolding drops the
        // CRLF and the one leading space, giving "Jan Jansen", so the result must equal the text
        // share.
        val crlf = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Jan Jan\r\n sen\r\nTEL:+31612345678\r\nEND:VCARD\r\n"
        shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            .registerInputStream(file, ByteArrayInputStream(crlf.toByteArray()))
        val shares = listOf(
            Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_TEXT, vcard),
            Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_STREAM, file),
        )
        // Each setup() replaces the current draft, so each pair is read right after its own share
        // and before the next.
        val drafts = shares.map { send ->
            Robolectric.buildActivity(ShareReceiverActivity::class.java, send).setup()
            PendingShareDraft.current.value!!.let { it.name to it.phone }
        }
        // Only name and phone are compared; other draft fields may differ.
        assertEquals(drafts[0], drafts[1])
    }

    @Test fun klaarCreatesTheContactUnderThePickedProfile() {
        val shell = openDraftWithProfilePicked()
        // Read before the click, because a finished flow sets the draft to null.
        val draft = PendingShareDraft.current.value!!
        ComposeTesting.click(shell, "Klaar")
        StubServer.await { true.takeIf { PendingShareDraft.current.value == null } }
        // Reads contacts back through the app's own API client with the stored credentials. The
        // cast throws if the call did not return Ok.
        val contacts = (ZenrolorApp.api.voiceContacts(ZenrolorApp.credentials.load()!!) as ApiResult.Ok).value.contacts
        // Exactly one contact, filed under "Privé", the second profile picked.
        assertEquals(listOf(draft.name to "Privé"), contacts.map { it.displayName to it.profileLabel })
    }

    @Test fun refusedCreateKeepsTheSheetAndTheDraft() {
        val shell = openDraftWithProfilePicked()
        // Removed after the pick, so the app still submits p_home while the stub server now
        // answers not_found.
        stub.server.directory.profiles.remove("p_home") // the picked profile is unknown to the server now
        ComposeTesting.click(shell, "Klaar")
        // Waits for whatever text ContactCardModel.saveErrorCopy gives for "not_found", so the
        // test follows that function's wording.
        await(shell, ContactCardModel.saveErrorCopy("not_found"))
        assertTrue(PendingShareDraft.current.value != null && "Klaar" in ComposeTesting.texts(shell))
    }

    /** Shares the vCard, goes "Hier verder" to the draft sheet and picks the second of two profiles. */
    private fun openDraftWithProfilePicked(): Activity {
        stub.pair()
        // Two profiles, so reaching "Privé" takes a choice rather than a single default.
        stub.server.addProfile("p_work", "Werk")
        stub.server.addProfile("p_home", "Privé")
        val send = Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_TEXT, vcard)
        val receiver = Robolectric.buildActivity(ShareReceiverActivity::class.java, send).setup().get()
        val shell = Robolectric.buildActivity(NativeShellActivity::class.java, shadowOf(receiver).nextStartedActivity).setup().get()
        ComposeTesting.click(shell, "Hier verder")
        // Each click first waits for its label, because the sheet shows the next option only after
        // the previous step recomposes.
        ComposeTesting.click(shell, await(shell, "Profiel: Werk"))
        ComposeTesting.click(shell, await(shell, "Profiel: Privé"))
        return shell
    }

    /**
     * Returns the label once it is on screen, so the result can go straight into click.
     */
    private fun await(shell: Activity, text: String) = StubServer.await { text.takeIf { it in ComposeTesting.texts(shell) } }
}
