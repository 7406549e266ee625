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
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class InCallServiceTest {
    @Test
    fun carrierCallShowsInTheRegistryAndFollowsItsState() {
        val app = ZenrolorApp.instance
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Pilot Mobile").buildSubscriptionInfo(),
        )
        val service = Robolectric.setupService(ZenrolorInCallService::class.java)
        val call = ReflectionHelpers.callConstructor(
            Call::class.java,
            ClassParameter.from(Phone::class.java, null),
            ClassParameter.from(String::class.java, "tc-1"),
            ClassParameter.from(InCallAdapter::class.java, Shadow.newInstanceOf(InCallAdapter::class.java)),
            ClassParameter.from(String::class.java, app.packageName),
            ClassParameter.from(Int::class.javaPrimitiveType, 34),
        )
        val shadowCall = Shadow.extract<ShadowCall>(call)
        shadowCall.setDetails(
            CallDetailsBuilder.newBuilder()
                .setHandle(Uri.fromParts("tel", "0612345678", null))
                .setAccountHandle(PhoneAccountHandle(ComponentName("com.android.phone", "Telephony"), "2"))
                .setState(Call.STATE_RINGING)
                .build(),
        )
        shadowCall.setState(Call.STATE_RINGING)
        service.onCallAdded(call)

        val state = CallRegistry.state.value
        assertTrue(state.active)
        assertEquals("ringing" to "sub:2", state.stateLabel to state.line.lineKey)
        assertEquals("Pilot Mobile · SIM 2", state.lineLabel)

        shadowCall.triggerStateChanged(Call.STATE_ACTIVE)
        assertEquals("active", CallRegistry.state.value.stateLabel)
        service.onCallRemoved(call)
        assertTrue(CallRegistry.state.value.finished)
    }

    @Test
    fun callerNumberKeepsItsWholeCountryCode() {
        assertEquals(
            listOf("+1 415 555 2671", "+351 912 345 678", "+31 612 345 678"),
            listOf("+14155552671", "+351912345678", "+31612345678").map { CallerPresenter.formatNumber(it) },
        )
    }
}
