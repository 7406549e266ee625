/*
 * Tests the phone screens of the shell: placing calls, the recents list and contacts.
 * FakePhoneProvider answers both the call-log and the contacts authority, and device() registers
 * it for both, grants the needed permissions and pairs the app. launch opens the hub's calling
 * screen. One test dials on a chosen registered account. The other checks that recents and
 * contacts list the provider's rows and that typed search narrows the contacts.
 */
package nl.zenrolor.voicepilot.ui

import android.Manifest
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import nl.zenrolor.voicepilot.ComposeTesting
import nl.zenrolor.voicepilot.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Call log and contacts as the device providers hold them; a filter URI matches on name. */
class FakePhoneProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * MatrixCursor throws if a row's length differs from the projection, so each row must match
     * the column count the app asks for.
     */
    override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, sort: String?): Cursor {
        val c = MatrixCursor(projection)
        if (uri.authority == CallLog.AUTHORITY) {
            // One missed call two minutes ago (120_000 ms), with eight values for the call-log
            // projection.
            c.addRow(arrayOf(1L, "+31201234567", "Gemeente", null, CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 120_000, 0L, null))
        } else {
            // Only filter URIs narrow the result: their last path segment is the needle, and an
            // empty needle matches every name.
            val needle = if (uri.pathSegments.contains("filter")) uri.lastPathSegment.orEmpty() else ""
            // The match ignores case, so "bram" keeps only Bram Bakker.
            listOf("Anna de Vries" to "+31611111111", "Bram Bakker" to "+31622222222")
                .filter { it.first.contains(needle, ignoreCase = true) }
                .forEachIndexed { i, (name, number) -> c.addRow(arrayOf(i, i, name, number, null)) }
        }
        return c
    }
    /**
     * The provider is read-only; writes change nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PhoneHomeTest {
    @get:Rule val stub = StubServer()

    @Before fun device() {
        // Calling, call-log and contacts permissions are granted before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)
        // The same provider class answers both authorities and tells them apart by the URI's
        // authority.
        Robolectric.setupContentProvider(FakePhoneProvider::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(FakePhoneProvider::class.java, ContactsContract.AUTHORITY)
        // StubServer clears any pairing before each test, so the app is paired here.
        stub.pair()
    }

    /** The device phone: the Dialer's hub button, then the hub's "Bellen" card. */
    private fun launch() = Robolectric.buildActivity(NativeShellActivity::class.java).setup().get().also {
        ComposeTesting.click(it, "zenroLor")
        ComposeTesting.click(it, "Bellen")
    }

    @Test fun keypadPlacesTheCallOnTheChosenLine() {
        val app = RuntimeEnvironment.getApplication()
        val telecom = app.getSystemService(TelecomManager::class.java)
        // Two enabled accounts whose labels the keypad shows as line choices.
        val handles = listOf("Werk", "Privé").map { label ->
            PhoneAccountHandle(ComponentName(app, "sim"), label).also {
                telecom.registerPhoneAccount(PhoneAccount.builder(it, label).setIsEnabled(true).build())
            }
        }
        val activity = launch()
        ComposeTesting.click(activity, "Toetsen")
        ComposeTesting.click(activity, "Privé")
        "0612345678".forEach { ComposeTesting.click(activity, it.toString()) }
        // On the keypad, the node showing this text is the call button.
        ComposeTesting.click(activity, "Bellen")
        val call = Shadow.extract<ShadowTelecomManager>(telecom).onlyOutgoingCall
        assertEquals("0612345678", call.address.schemeSpecificPart)
        // handles[1] is the "Privé" account chosen above.
        assertEquals(handles[1], call.phoneAccount)
    }

    @Test fun recentsAndContactsListTheProvidersAndSearchFilters() {
        val activity = launch()
        ComposeTesting.click(activity, "Recent")
        // The on-screen texts are the failure message.
        assertTrue(ComposeTesting.texts(activity).toString(), "Gemeente" in ComposeTesting.texts(activity))
        ComposeTesting.click(activity, "Contacten")
        assertTrue("Anna de Vries" in ComposeTesting.texts(activity) && "Bram Bakker" in ComposeTesting.texts(activity))
        ComposeTesting.setText(activity, "bram")
        // The search result comes in asynchronously, so the test polls until Anna de Vries is
        // gone.
        StubServer.await { ComposeTesting.texts(activity).takeIf { "Anna de Vries" !in it } }
        assertTrue("Bram Bakker" in ComposeTesting.texts(activity))
        assertFalse("Anna de Vries" in ComposeTesting.texts(activity))
    }
}
