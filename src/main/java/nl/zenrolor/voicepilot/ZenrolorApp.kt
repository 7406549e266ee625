/*
 * Builds the app-wide object graph once per process: onCreate stores the instance and a Wiring,
 * and the companion getters then reach that Wiring's lazy singletons. Any getter used before
 * onCreate throws, because the lateinit Wiring is still unset. Credentials are handed around as
 * the bound reference credentials::load rather than as a loaded value, so every consumer reads
 * whatever pairing is stored at call time. pair swaps pairings by saving first and only then
 * clearing per-pairing state.
 */
package nl.zenrolor.voicepilot

import android.app.Application
import nl.zenrolor.voicepilot.events.EventTransport
import nl.zenrolor.voicepilot.events.VoiceLabEventSink
import nl.zenrolor.voicepilot.net.CredentialStore
import nl.zenrolor.voicepilot.net.NativeApiClient
import nl.zenrolor.voicepilot.net.PilotCredentials
import nl.zenrolor.voicepilot.net.UserSessionStore
import nl.zenrolor.voicepilot.policy.EncryptedPolicyStore
import nl.zenrolor.voicepilot.policy.ExpectedDeliveryRegistry
import nl.zenrolor.voicepilot.policy.KeyValueClaimStore
import nl.zenrolor.voicepilot.policy.OneShotClaimRegistry
import nl.zenrolor.voicepilot.policy.PersistentPolicyProvider
import nl.zenrolor.voicepilot.policy.PolicySyncCoordinator
import nl.zenrolor.voicepilot.policy.SharedPrefsStore
import nl.zenrolor.voicepilot.telecom.RingingLineSignalStore
import nl.zenrolor.voicepilot.telecom.TelephonyRingWatcher
import nl.zenrolor.voicepilot.voip.TwilioVoiceTransport
import nl.zenrolor.voicepilot.voip.VoiceClientRegistry
import nl.zenrolor.voicepilot.voip.VoiceTransportProvider

/** The Application: wires the singletons the services and screens reach through its companion. */
class ZenrolorApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Only the holder is made here; each singleton inside is built by lazy on its first getter
        // call, so startup itself builds none of them.
        wiring = Wiring(this)
        VoiceTransportProvider.install(TwilioVoiceTransport(this))
    }

    /**
     * Stores the credentials of a new pairing and drops what belonged to the previous one; queued
     * events stay, to be sent once the new pairing has a run.
     */
    fun pair(credentials: PilotCredentials): Boolean {
        // A failed or unverified save returns false before anything is cleared, so the previous
        // pairing's policy, claims, voice clients and sync state stay intact.
        if (!ZenrolorApp.credentials.save(credentials)) return false
        policyProvider.clear()
        oneShotClaims.clear()
        voiceClients.clear()
        sync.reset()
        return true
    }

    /** The singletons of one Application instance, each made on first use. */
    private class Wiring(app: ZenrolorApp) {
        val store by lazy { SharedPrefsStore(app) }
        val credentials by lazy { CredentialStore(store) }
        val api by lazy { NativeApiClient() }
        val userSessions by lazy { UserSessionStore(store, credentials::load) }
        val policyProvider by lazy {
            // The provider and the sync coordinator both get SUPPORTED_SCHEMA_VERSION, so they
            // agree on the one bundle schema this build accepts.
            PersistentPolicyProvider(EncryptedPolicyStore.forApp(app, store), SUPPORTED_SCHEMA_VERSION)
        }
        val sync by lazy { PolicySyncCoordinator(api, policyProvider, credentials::load, SUPPORTED_SCHEMA_VERSION) }
        /**
         * The run id is read through a lambda, so sync is only built when the transport first asks
         * for it, and each call sees sync's current run rather than one captured at construction.
         */
        val transport by lazy { EventTransport(api, credentials::load, { sync.activeRunId }, store) }
        val events by lazy { VoiceLabEventSink(transport) }
        val expectedDeliveries by lazy { ExpectedDeliveryRegistry() }
        val oneShotClaims by lazy { OneShotClaimRegistry(KeyValueClaimStore(store)) }
        val ringingSignals by lazy { RingingLineSignalStore() }
        val ringWatcher by lazy { TelephonyRingWatcher(app, ringingSignals) }
        val voiceClients by lazy { VoiceClientRegistry(store) }
    }

    companion object {
        /** Policy bundle schema this build understands. */
        const val SUPPORTED_SCHEMA_VERSION = 1

        lateinit var instance: ZenrolorApp
            private set
        private lateinit var wiring: Wiring

        val credentials get() = wiring.credentials
        val api get() = wiring.api
        val userSessions get() = wiring.userSessions
        val policyProvider get() = wiring.policyProvider
        val sync get() = wiring.sync
        val transport get() = wiring.transport
        val events get() = wiring.events
        val expectedDeliveries get() = wiring.expectedDeliveries
        val oneShotClaims get() = wiring.oneShotClaims
        val ringingSignals get() = wiring.ringingSignals
        val ringWatcher get() = wiring.ringWatcher
        val voiceClients get() = wiring.voiceClients
    }
}
