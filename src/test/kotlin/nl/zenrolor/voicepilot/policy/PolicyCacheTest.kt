/*
 * Tests the persistent policy cache and the claim registries. A bundle synced into a separately
 * named store is checked to be unreadable in raw form, readable by a freshly built provider, and
 * lost once its key entry is removed. One-shot claims are shown to survive a new registry over the
 * same store. Expected deliveries are claimed only when line and caller match and before they
 * expire.
 */
package nl.zenrolor.voicepilot.policy

import java.time.Instant
import nl.zenrolor.voicepilot.StubServer
import nl.zenrolor.voicepilot.ZenrolorApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolicyCacheTest {
    @get:Rule val stub = StubServer()

    @Test
    fun syncedBundleIsStoredEncryptedAndReadBackByARecreatedProvider() {
        val creds = stub.pair()
        val app = ZenrolorApp.instance
        // A store of its own, so this cache is kept apart from the app's.
        val store = SharedPrefsStore(app, "policy_cache_test")
        val expires = Instant.now().plusSeconds(3600)
        // The disabledReason doubles as a marker string to search for in the raw stored value.
        stub.server.setPolicy(creds.deviceId, """{"policyVersion":"v3","expiresAt":"$expires","disabled":true,"disabledReason":"geheim"}""", "v3")
        val provider = PersistentPolicyProvider(EncryptedPolicyStore.forApp(app, store), 1)
        assertEquals(SyncResult.Updated("v3"), PolicySyncCoordinator(ZenrolorApp.api, provider, { creds }, 1).sync(SyncTrigger.MANUAL))

        // The raw entry does not contain the marker, so the bundle is stored encrypted.
        assertFalse(store.get("policy_cache_v1")!!.contains("geheim"))
        // A new provider over the same store decrypts the bundle and sees it as disabled.
        val reread = PersistentPolicyProvider(EncryptedPolicyStore.forApp(app, store), 1)
        assertEquals("geheim", reread.bundle?.disabledReason)
        assertEquals(PolicyCacheState.DISABLED, reread.status(System.currentTimeMillis()).state)
        // Another key cannot read it: the cache counts as missing.
        store.remove("policy_cache_key_v1")
        assertNull(PersistentPolicyProvider(EncryptedPolicyStore.forApp(app, store), 1).bundle)
    }

    @Test
    fun claimsSurviveANewRegistryAndDeliveriesAreClaimedOnlyOnTheirLineAndCaller() {
        val store = SharedPrefsStore(ZenrolorApp.instance, "claims_test")
        // The second registry is new but reads the same store, so the repeat claim of os-9 is
        // refused.
        assertTrue(OneShotClaimRegistry(KeyValueClaimStore(store)).claim("os-9"))
        assertFalse(OneShotClaimRegistry(KeyValueClaimStore(store)).claim("os-9"))

        val registry = ExpectedDeliveryRegistry()
        registry.expect(ExpectedDelivery("s1", "ZR1", "sub:1", 1_000, "caller-a"))
        // Mismatched claims do not use up the delivery: the claim at 500 with a null caller still
        // succeeds.
        assertEquals(DeliveryClaim.LINE_MISMATCH, registry.claim(500, "sub:2", "caller-a").claim)
        assertEquals(DeliveryClaim.CALLER_MISMATCH, registry.claim(500, "sub:1", "caller-b").claim)
        // A null caller can still claim, but the result is flagged as an unverified caller.
        val anonymous = registry.claim(500, "sub:1", null)
        assertTrue(anonymous.claim == DeliveryClaim.CLAIMED && anonymous.unverifiedCaller)
        // Once claimed, the delivery is gone, and a later matching claim finds NONE.
        assertEquals(DeliveryClaim.NONE, registry.claim(600, "sub:1", "caller-a").claim)
        registry.expect(ExpectedDelivery("s2", null, "sub:1", 1_000, null))
        // A claim at time 1_000 against a delivery built with 1_000 counts as EXPIRED, while the
        // earlier claims at 500 went through.
        assertEquals(DeliveryClaim.EXPIRED, registry.claim(1_000, "sub:1", null).claim)
    }
}
