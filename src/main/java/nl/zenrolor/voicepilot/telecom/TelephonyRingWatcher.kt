/*
 * Keeps one call-state listener for each active subscription and mirrors whether that line is
 * ringing into the store. refresh() reconciles the listeners with the active subscriptions from
 * LineObserver: it drops the ones that are gone and adds the new ones. stop() removes all
 * listeners and clears the store. On API 31 and higher it uses TelephonyCallback, otherwise
 * PhoneStateListener, and each Registration records which one was used so it is removed the
 * matching way.
 */
package nl.zenrolor.voicepilot.telecom

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import java.util.concurrent.Executor

/**
 * Observeert per actieve SIM of de **telefoonlaag** zelf in ringing staat,
 * en spiegelt dat naar [RingingLineSignalStore].
 */
class TelephonyRingWatcher(
    private val context: Context,
    private val store: RingingLineSignalStore,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // Callbacks run directly on the thread that delivers them, so onState and the store calls run
    // there and not under this class's lock.
    private val executor = Executor { it.run() }
    // Keyed by subscription id, each entry keeps the per-subscription manager and listener that
    // unregister needs later.
    private val registrations: MutableMap<Int, Registration> = mutableMapOf()

    // refresh and stop are the only entry points that change registrations, and both hold the same
    // lock.
    @Synchronized
    fun refresh() {
        // Without phone-state permission no listener may stay, so everything is removed and the
        // store is cleared.
        if (!LineObserver.hasPhoneStatePermission(context)) {
            stop()
            return
        }
        val active = LineObserver.activeSubscriptions(context)
        val activeIds = active.map { it.subscriptionId }.toSet()
        // For example, with {1, 2} registered and {2, 3} active, 1 is removed, 2 is kept because
        // register skips it, and 3 is added.
        registrations.keys.filterNot { it in activeIds }.forEach(::unregister)
        active.forEach { register(it) }
    }

    @Synchronized
    fun stop() {
        // The keys are copied first because unregister removes entries from the map during the
        // loop.
        registrations.keys.toList().forEach(::unregister)
        store.clear()
    }

    private fun register(evidence: SubscriptionEvidence) {
        if (evidence.subscriptionId in registrations) return
        val manager = context.getSystemService(TelephonyManager::class.java) ?: return
        // If this fails, the subscription stays unregistered and a later refresh tries again.
        val forSub = runCatching { manager.createForSubscriptionId(evidence.subscriptionId) }
            .getOrNull() ?: return

        // A failed registration is not stored, so a later refresh retries it.
        val registration: Registration = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                    override fun onCallStateChanged(state: Int) = onState(evidence, state)
                }
                forSub.registerTelephonyCallback(executor, callback)
                Registration.Modern(forSub, callback)
            } else {
                val listener = object : PhoneStateListener() {
                    @Deprecated("Vervangen door TelephonyCallback vanaf API 31")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) =
                        onState(evidence, state)
                }
                forSub.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
                Registration.Legacy(forSub, listener)
            }
        }.getOrNull() ?: return

        registrations[evidence.subscriptionId] = registration
    }

    private fun unregister(subscriptionId: Int) {
        // An unknown id gives null here, so neither branch runs, but its store entry is still
        // cleared.
        val registration = registrations.remove(subscriptionId)
        if (registration is Registration.Modern) {
            runCatching {
                registration.manager.unregisterTelephonyCallback(registration.callback)
            }
        } else if (registration is Registration.Legacy) {
            runCatching {
                registration.manager.listen(registration.listener, PhoneStateListener.LISTEN_NONE)
            }
        }
        store.clear(subscriptionId)
    }

    private fun onState(evidence: SubscriptionEvidence, state: Int) {
        // Any other state, such as idle or offhook, clears the signal, so the store holds only
        // lines that are ringing now.
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            store.record(
                RingingLineSignal(
                    subscriptionId = evidence.subscriptionId,
                    slotIndex = evidence.slotIndex,
                    carrierName = evidence.carrierName,
                    observedAtElapsedMillis = clock(),
                ),
            )
        } else {
            store.clear(evidence.subscriptionId)
        }
    }

    private sealed interface Registration {
        class Modern(
            val manager: TelephonyManager,
            val callback: TelephonyCallback,
        ) : Registration

        class Legacy(
            val manager: TelephonyManager,
            val listener: PhoneStateListener,
        ) : Registration
    }
}
