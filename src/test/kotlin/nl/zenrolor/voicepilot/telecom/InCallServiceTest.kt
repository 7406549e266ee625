/*
 * Drives ZenrolorInCallService with carrier calls and checks what CallRegistry shows. The first
 * test gives the device subscription 2 in slot 1 and follows one call from ringing to active to
 * removed. The second test adds two calls and checks which call the registry follows: state
 * changes of the call it is not following leave the shown state alone, and once the waiting call
 * ends the held call that is still live takes over. carrierCall builds the calls by reflection and
 * sets their details and state through ShadowCall.
 */
package nl.zenrolor.voicepilot.telecom

import android.Manifest
import android.content.ComponentName
import android.net.Uri
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.Phone
import android.telecom.PhoneAccountHandle
import android.telephony.SubscriptionManager
import nl.zenrolor.voicepilot.ZenrolorApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowCall
import org.robolectric.shadows.ShadowInCallService
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class InCallServiceTest {
    @Test
    fun carrierCallShowsInTheRegistryAndFollowsItsState() {
        val app = ZenrolorApp.instance
        // The permission lets the service read the subscription set up next.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Pilot Mobile").buildSubscriptionInfo(),
        )
        val service = Robolectric.setupService(ZenrolorInCallService::class.java)
        val (call, shadowCall) = carrierCall("tc-1", Call.STATE_RINGING)
        // onCallAdded is called directly; the state read next is the registry's current value.
        service.onCallAdded(call)

        val state = CallRegistry.state.value
        assertTrue(state.active)
        assertEquals("ringing" to "sub:2", state.stateLabel to state.line.lineKey)
        assertEquals("Pilot Mobile · SIM 2", state.lineLabel)

        // Firing the state change alone is enough for the registry to report active.
        shadowCall.triggerStateChanged(Call.STATE_ACTIVE)
        assertEquals("active", CallRegistry.state.value.stateLabel)
        service.onCallRemoved(call)
        // Removing the only call leaves the registry finished.
        assertTrue(CallRegistry.state.value.finished)
    }

    @Test
    fun aSecondCallLeavesTheRegistryWithTheCallThatStaysLive() {
        val service = Robolectric.setupService(ZenrolorInCallService::class.java)
        // The shadow keeps the service's own call list, so it can be checked which calls are still
        // live.
        val telecom = Shadow.extract<ShadowInCallService>(service)
        val (first, firstShadow) = carrierCall("tc-1", Call.STATE_ACTIVE)
        val (waiting, _) = carrierCall("tc-2", Call.STATE_RINGING)
        for (call in listOf(first, waiting)) {
            telecom.addCall(call)
            service.onCallAdded(call)
        }
        // The first call going on hold is not the waiting call the registry follows.
        firstShadow.setState(Call.STATE_HOLDING)
        firstShadow.triggerStateChanged(Call.STATE_HOLDING)
        // The registry still shows the waiting call, which is ringing.
        assertEquals("ringing", CallRegistry.state.value.stateLabel)
        // The waiting call ends: the held call is still live, so the registry follows it.
        telecom.removeCall(waiting)
        service.onCallRemoved(waiting)
        val state = CallRegistry.state.value
        // The held first call is still in the service's list, so the registry stays active and not
        // finished.
        assertEquals(listOf(true, false), listOf(state.active, state.finished))
        assertEquals("holding", state.stateLabel)
        telecom.removeCall(first)
        service.onCallRemoved(first)
        // With no call left, the registry is finished.
        assertTrue(CallRegistry.state.value.finished)
    }

    /** A carrier call on SIM account "2" from 0612345678, as Telecom hands it to the service. */
    private fun carrierCall(id: String, state: Int): Pair<Call, ShadowCall> {
        // Call has no public constructor, so it is built by reflection; the argument types must
        // match a Call constructor of the SDK the test runs on.
        val call = ReflectionHelpers.callConstructor(
            Call::class.java,
            ClassParameter.from(Phone::class.java, null),
            ClassParameter.from(String::class.java, id),
            ClassParameter.from(InCallAdapter::class.java, Shadow.newInstanceOf(InCallAdapter::class.java)),
            ClassParameter.from(String::class.java, ZenrolorApp.instance.packageName),
            ClassParameter.from(Int::class.javaPrimitiveType, 34),
        )
        val shadowCall = Shadow.extract<ShadowCall>(call)
        // The details carry the tel handle and the account "2" that the service resolves the line
        // from.
        shadowCall.setDetails(
            CallDetailsBuilder.newBuilder()
                .setHandle(Uri.fromParts("tel", "0612345678", null))
                .setAccountHandle(PhoneAccountHandle(ComponentName("com.android.phone", "Telephony"), "2"))
                .setState(state)
                .build(),
        )
        // The shadow's state is set separately from the details.
        shadowCall.setState(state)
        return call to shadowCall
    }

    @Test
    fun callerNumberKeepsItsWholeCountryCode() {
        // Country codes of one, three and two digits (+1, +351, +31) each stay whole in front of
        // the grouped number.
        assertEquals(
            listOf("+1 415 555 2671", "+351 912 345 678", "+31 612 345 678"),
            listOf("+14155552671", "+351912345678", "+31612345678").map { CallerPresenter.formatNumber(it) },
        )
    }
}
