package nl.zenrolor.voicepilot.telecom

import android.os.SystemClock
import android.telecom.Call
import android.telecom.CallScreeningService
import java.time.LocalDateTime
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.events.BridgeStage
import nl.zenrolor.voicepilot.events.VoiceLabEventType
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.CfbApi
import nl.zenrolor.voicepilot.net.OneShotApi
import nl.zenrolor.voicepilot.policy.CallSignal
import nl.zenrolor.voicepilot.policy.CallerKey
import nl.zenrolor.voicepilot.policy.CfbGate
import nl.zenrolor.voicepilot.policy.DeliveryClaim
import nl.zenrolor.voicepilot.policy.DeviceSalt
import nl.zenrolor.voicepilot.policy.ExpectedDelivery
import nl.zenrolor.voicepilot.policy.OneShotGate
import nl.zenrolor.voicepilot.policy.OneShotVerdict
import nl.zenrolor.voicepilot.policy.VoiceDecision

/**
 * The allow / block / route decision. Every call is answered synchronously
 * against the local policy cache, and every dimension of the decision is
 * emitted to the trace.
 */
class ZenrolorCallScreeningService : CallScreeningService() {

    override fun onCreate() {
        super.onCreate()
        // Make sure the ringing-state listener is live.
        ZenrolorApp.ringWatcher.refresh()
    }

    /**
     * Resolve the incoming call's line.
     *
     * [LineObserver.resolutionForAccount] is tried first. Only when it neither
     * knows the line nor reports any candidates ([LineResolution.candidateCount])
     * does this wait for the ringing-line signal; that result is used if it
     * resolves anything, otherwise the direct resolution stands.
     */
    private fun resolveLine(details: Call.Details): LineResolution {
        val direct = LineObserver.resolutionForAccount(applicationContext, details.accountHandle)
        if (direct.line.known || direct.candidateCount > 0) return direct

        val store = ZenrolorApp.ringingSignals
        // Reached only when the account lookup gave neither a known line nor any candidate. The
        // sleep is wrapped in runCatching, so an interrupt ends the wait early instead of throwing
        // out of screening.
        val resolved = RingingLineAwaiter.await(
            { SystemClock.elapsedRealtime() },
            { ms -> runCatching { Thread.sleep(ms) } },
            { observedAt -> store.resolve(observedAt) },
        )
        // A ringing-line result is used only if it resolved a line or at least one candidate.
        // Otherwise the direct resolution is returned, even though it too may be unknown.
        return resolved.takeIf { it.line.known || it.candidateCount > 0 } ?: direct
    }

    override fun onScreenCall(callDetails: Call.Details) {
        val now = LocalDateTime.now()
        val number = callDetails.handle?.schemeSpecificPart
        val anonymous = CallerKey.normalize(number) == null
        val callerKey = CallerKey.derive(DeviceSalt.get(applicationContext), number)
        val resolution = resolveLine(callDetails)
        val line = resolution.line
        val provider = ZenrolorApp.policyProvider
        val nowMs = System.currentTimeMillis()

        // The return leg of a call forwarded by this screener: a ring matching an
        // expected delivery that could be claimed is allowed straight through.
        val returnLeg = ZenrolorApp.expectedDeliveries.claim(nowMs, line.lineKey, callerKey)
        val delivery = returnLeg.delivery
        // The delivery is also null-checked, because a CLAIMED result alone does not guarantee a
        // session to report against.
        if (returnLeg.claim == DeliveryClaim.CLAIMED && delivery != null) {
            respondToCall(callDetails, CallResponse.Builder().setDisallowCall(false).build())
            ZenrolorApp.events.emit(
                type = VoiceLabEventType.ScreeningDecision,
                stage = BridgeStage.Screening,
                metadata = traceMetadata(
                    line,
                    anonymous,
                    mapOf(
                        "decision" to "ALLOW",
                        "reason" to "cfb_return_leg",
                        "native_action" to "allow",
                        "party_state" to (if (anonymous) "anonymous" else "known"),
                        "cfb_session_ref" to delivery.sessionId,
                        "trusted_return" to true,
                        // A return whose caller could not be verified is named as such.
                        "cfb_gate" to (if (returnLeg.unverifiedCaller) "anonymous_return" else "bound_return"),
                        "latency_ms" to (System.currentTimeMillis() - nowMs),
                    ),
                    resolution,
                ),
            )
            CallRegistry.update {
                it.copy(line = line, decision = VoiceDecision.ALLOW, decisionReason = "cfb_return_leg")
            }
            // This runs only after the call is allowed and traced. Reporting happens on its own
            // thread, so it never delays the response.
            reportCfbOutcome(delivery.sessionId, "delivered", null)
            return
        }

        // One-shot transient override: claimed on this inbound ring, takes
        // precedence over the durable policy. A claim that fails falls through
        // to normal policy.
        val oneShot = OneShotGate.evaluate(
            bundle = ZenrolorApp.policyProvider.bundle,
            observedLineKey = line.lineKey,
            observedLineKnown = line.known,
            observedCarrier = line.carrierName,
            nowMillis = nowMs,
        ) { OneShotApi.expiryMillis(it) }
        // The claim is the last condition, so an override id is spent only when the gate says it
        // applies. A failed claim, for example one already consumed by an earlier ring, falls
        // through to the durable policy.
        if (oneShot.applies && oneShot.overrideId != null &&
            ZenrolorApp.oneShotClaims.claim(oneShot.overrideId)
        ) {
            applyOneShot(callDetails, oneShot, oneShot.overrideId, line, callerKey, resolution)
            return
        }

        // A null caller key counts as anonymous even when the number normalised. Minute of day is
        // local wall-clock time; for example 14:05 gives 845.
        val signal = CallSignal(
            callerKey = callerKey,
            anonymous = anonymous || callerKey == null,
            lineKey = line.lineKey,
            nowMillis = nowMs,
            isoWeekday = now.dayOfWeek.value,
            minuteOfDay = now.hour * 60 + now.minute,
            cacheFresh = provider.isFresh(nowMs),
        )
        val outcome = provider.decide(signal)

        // Device-side facts first: the raw observation before the decision.
        ZenrolorApp.events.emit(
            type = VoiceLabEventType.IncomingCallObserved,
            stage = BridgeStage.Incoming,
            metadata = mapOf(
                "caller_known" to outcome.matched,
                "anonymous" to signal.anonymous,
                "line_known" to line.known,
                "sim_slot" to line.slotIndex,
                "line_resolution_source" to resolution.source.wire,
                "line_candidate_count" to resolution.candidateCount,
            ),
        )

        // Announce a forward session when the decision routes to Zenrolor.
        val cfbSessionId =
            maybeAnnounceCfb(outcome.decision, line, callerKey, outcome.contextRef)
        val plan = ScreeningPlan.of(outcome.decision, cfbSessionId != null)

        // The response goes out before the decision trace, so trace latency_ms covers the announce
        // wait and the response, but not the emit itself.
        respondToCall(callDetails, plan.toResponse())

        // How the decision was executed.
        ZenrolorApp.events.emit(
            type = VoiceLabEventType.ScreeningDecision,
            stage = BridgeStage.Screening,
            metadata = traceMetadata(
                line,
                signal.anonymous,
                mapOf(
                    "decision" to outcome.decision.name,
                    "reason" to outcome.reason,
                    "vip" to outcome.vip,
                    "cache_fresh" to signal.cacheFresh,
                    "party_state" to callerState(signal.anonymous, outcome.matched),
                    "native_action" to nativeAction(outcome.decision, cfbSessionId != null),
                    "log_suppressed" to plan.skipCallLog,
                    "cfb" to (cfbSessionId != null),
                    "cfb_session_ref" to cfbSessionId,
                    "cfb_gate" to returnLeg.claim.wire,
                    // Why a one-shot did not apply to this ring.
                    "one_shot_state" to oneShot.reason.wire,
                    "latency_ms" to (System.currentTimeMillis() - nowMs),
                ),
                resolution,
            ),
        )
        CallRegistry.update {
            it.copy(line = line, decision = outcome.decision, decisionReason = outcome.reason)
        }
    }

    /**
     * Execute a claimed one-shot transient override instead of the durable
     * policy decision, then report the consumption off the ringing path.
     */
    private fun applyOneShot(
        callDetails: Call.Details,
        verdict: OneShotVerdict,
        overrideId: String,
        line: ObservedLine,
        callerKey: String?,
        resolution: LineResolution,
    ) {
        // The verdict's decision may be downgraded below. The trace keeps the verdict's own value
        // in test_decision and the executed one in decision.
        var decision = verdict.decision
        // A route that cannot be announced falls back to allow.
        var reason = if (verdict.routeUnavailable) "route_unavailable" else "one_shot"
        var cfbSessionId: String? = null
        // Announcing passes no context ref. A null session id, from the gate, missing credentials,
        // a timeout or a non-Ok result, turns the route into ALLOW with reason route_unavailable.
        if (decision == VoiceDecision.ROUTE_TO_ZENROLOR) {
            cfbSessionId = maybeAnnounceCfb(VoiceDecision.ROUTE_TO_ZENROLOR, line, callerKey, null)
            if (cfbSessionId == null) {
                decision = VoiceDecision.ALLOW
                reason = "route_unavailable"
            }
        }
        val plan = ScreeningPlan.of(decision, cfbSessionId != null)
        respondToCall(callDetails, plan.toResponse())

        ZenrolorApp.events.emit(
            type = VoiceLabEventType.ScreeningDecision,
            stage = BridgeStage.Screening,
            metadata = traceMetadata(
                line,
                callerKey == null,
                mapOf(
                    "one_shot" to true,
                    "one_shot_ref" to overrideId,
                    "one_shot_state" to "consumed",
                    "test_classification" to (verdict.classification ?: ""),
                    // `test_decision` = the verdict's decision; `executed_decision`
                    // = what actually happened (route can fall back to allow).
                    "test_decision" to verdict.decision.name,
                    "executed_decision" to decision.name,
                    "decision" to decision.name,
                    "reason" to reason,
                    "native_action" to nativeAction(decision, cfbSessionId != null),
                    "party_state" to (if (callerKey == null) "anonymous" else "unknown"),
                    "route_unavailable" to verdict.routeUnavailable,
                    "log_suppressed" to plan.skipCallLog,
                    "cfb_session_ref" to cfbSessionId,
                ),
                resolution,
            ),
        )
        CallRegistry.update { it.copy(line = line, decision = decision, decisionReason = reason) }

        // Report the consumption, fire-and-forget.
        val lineKey = verdict.lineKey ?: return
        val credentials = ZenrolorApp.credentials.load() ?: return
        Thread {
            runCatching {
                ZenrolorApp.api.consumeOneShot(credentials, overrideId, lineKey, reason)
            }
        }.start()
    }

    /**
     * Announce a CFB session for a line about to be forwarded. Returns the new
     * session id only when the announce returned [ApiResult.Ok]; `null` means
     * nothing was announced. Time-boxed to [ANNOUNCE_BUDGET_MS].
     */
    private fun maybeAnnounceCfb(
        decision: VoiceDecision,
        line: ObservedLine,
        callerKey: String?,
        contextRef: String?,
    ): String? {
        val gate = CfbGate.evaluate(
            bundle = ZenrolorApp.policyProvider.bundle,
            observedLineKnown = line.known,
            observedCarrier = line.carrierName,
            decision = decision,
        )
        val lineKey = gate.lineKey
        // No announce is attempted unless the gate both allows it and supplies a line key. Missing
        // credentials also return null, which callers read as a failed announce.
        if (!gate.shouldAnnounce || lineKey == null) return null
        val credentials = ZenrolorApp.credentials.load() ?: return null
        // Blocks the screening thread until the announce finishes or ANNOUNCE_BUDGET_MS passes. A
        // timeout yields null, and so does any result other than ApiResult.Ok; either way the call
        // is screened as if nothing was announced. The IO dispatcher keeps the network call off
        // the blocked thread.
        val response = runBlocking {
            withTimeoutOrNull(ANNOUNCE_BUDGET_MS) {
                withContext(Dispatchers.IO) {
                    ZenrolorApp.api.announceCfb(
                        credentials,
                        lineKey,
                        callerKey = callerKey,
                        contextRef = contextRef,
                        canvasRunId = ZenrolorApp.sync.activeRunId,
                    )
                }
            }
        } as? ApiResult.Ok ?: return null
        // Remember the accepted session so the ring this forward produces can be
        // recognised as its return leg.
        ZenrolorApp.expectedDeliveries.expect(
            ExpectedDelivery(
                response.value.sessionId,
                response.value.marker,
                lineKey,
                CfbApi.expiryMillis(response.value.expiresAt),
                callerKey,
            ),
        )
        return response.value.sessionId
    }

    /**
     * Tell Zenrolor how a forwarded call ended. Best-effort and fire-and-forget,
     * off the calling thread.
     */
    private fun reportCfbOutcome(sessionId: String, outcome: String, reason: String?) {
        val credentials = ZenrolorApp.credentials.load() ?: return
        Thread {
            runCatching {
                ZenrolorApp.api.reportCfbOutcome(
                    credentials = credentials,
                    sessionId = sessionId,
                    outcome = outcome,
                    reason = reason,
                )
            }
        }.start()
    }

    /**
     * Common trace fields: line, policy version and timezone references plus
     * the line resolution, merged with [extra].
     */
    private fun traceMetadata(
        line: ObservedLine,
        anonymous: Boolean,
        extra: Map<String, Any?>,
        resolution: LineResolution? = null,
    ): Map<String, Any?> {
        val zone = TimeZone.getDefault()
        val bundle = ZenrolorApp.policyProvider.bundle
        val source = resolution?.source ?: LineResolutionSource.None
        return mapOf(
            "line_known" to line.known,
            "line_ref" to line.lineKey,
            "provider_label" to line.carrierName,
            "sim_slot" to line.slotIndex,
            "policy_version" to bundle?.policyVersion,
            "timezone" to zone.id,
            "utc_offset_minutes" to
                zone.getOffset(System.currentTimeMillis()) / 60_000,
            // Derived flag only, no raw handle.
            "anonymous" to anonymous,
            "line_resolution_source" to source.wire,
            "line_candidate_count" to (resolution?.candidateCount ?: 0),
        ) + extra
    }

    /** Party state for the trace. */
    private fun callerState(anonymous: Boolean, known: Boolean): String = when {
        // Anonymous takes precedence over a match, so an anonymous caller is never reported as
        // known.
        anonymous -> "anonymous"
        known -> "known"
        else -> "unknown"
    }

    private fun nativeAction(decision: VoiceDecision, routeAttempt: Boolean): String = when {
        // A route attempt is reported first, whatever the decision. A ROUTE_TO_ZENROLOR whose
        // announce failed falls to "no_action" unless it was rewritten to ALLOW.
        routeAttempt -> "route_attempt"
        decision == VoiceDecision.BLOCK -> "reject"
        decision == VoiceDecision.ALLOW -> "allow"
        else -> "no_action"
    }

    private companion object {
        // Time budget for the announce round-trip; past it the call is
        // screened without an announce.
        const val ANNOUNCE_BUDGET_MS = 1_500L
    }
}
