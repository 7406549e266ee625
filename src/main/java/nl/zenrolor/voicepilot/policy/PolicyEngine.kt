package nl.zenrolor.voicepilot.policy

import java.time.Instant

/**
 * Pure, deterministic, OFFLINE-safe policy decision.
 *
 * Precedence:
 * ```
 *  1  kill switch                           -> Fallback (kill_switch)
 *  2  cache not fresh                       -> bundle.offlineDefaultDecision
 *                                              (cache_stale)
 *  3  line unknown                          -> Fallback (unknown_line)
 *  4  anonymous caller                      -> line.anonymousDecision
 *  5  caller not on device                  -> line.unknownCallerDecision
 *  6  caller revoked                        -> line.unknownCallerDecision + personal mode
 *  7  caller blocked                        -> Block (hard, +personalMode)
 *  8  temporary access expired              -> line.unknownCallerDecision
 *  9  VIP                                   -> entry decision + personal mode
 * 10  time window(s) closed                 -> line.outsideWindowDecision
 * 11  caller exists + in window             -> entry decision + personal mode
 * ```
 *
 * A synced Block is never overridden by VIP or time windows.
 */
object PolicyEngine {

    /**
     * Returns false on any day not in w.days, even when the minute range would match. Minutes are
     * half-open [start, end); e.g. start 1320, end 360 wraps midnight and accepts 23:00 through
     * 05:59, but not 06:00.
     */
    private fun inWindow(w: TimeWindow, isoWeekday: Int, minuteOfDay: Int): Boolean {
        if (isoWeekday !in w.days) return false
        return if (w.startMinute <= w.endMinute) {
            minuteOfDay >= w.startMinute && minuteOfDay < w.endMinute
        } else {
            // wraps midnight
            minuteOfDay >= w.startMinute || minuteOfDay < w.endMinute
        }
    }

    /**
     * An empty window list means no restriction, so it always counts as inside.
     */
    private fun withinAny(windows: List<TimeWindow>, iso: Int, minute: Int): Boolean =
        windows.isEmpty() || windows.any { inWindow(it, iso, minute) }

    fun decide(bundle: VoicePolicyBundle?, signal: CallSignal): PolicyOutcome {
        // 1. Kill switch wins over everything, synced or other.
        if (bundle?.disabled == true) {
            return PolicyOutcome(
                decision = VoiceDecision.FALLBACK,
                reason = "kill_switch",
                lineKnown = false,
                vip = false,
                profileRef = null,
                contextRef = null,
                matched = false
            )
        }

        // 2. No fresh policy -> offline default decision.
        if (bundle == null || !signal.cacheFresh) {
            // The bundle may be null here, so offlineDefaultDecision is null too and decisionOf
            // receives null.
            return PolicyOutcome(
                decision = decisionOf(bundle?.offlineDefaultDecision),
                reason = "cache_stale",
                lineKnown = false,
                vip = false,
                profileRef = null,
                contextRef = null,
                matched = false
            )
        }

        val line = signal.lineKey?.let { key -> bundle.lines.firstOrNull { it.lineKey == key } }
        // 3. Line unknown (not provisioned) -> fallback.
        if (line == null || !line.known) {
            // A line that is listed but has known == false is handled the same as a missing line.
            return PolicyOutcome(VoiceDecision.FALLBACK, "unknown_line", false, false, null, null, false)
        }

        // 4. Anonymous caller -> per-line anonymous decision.
        if (signal.anonymous || signal.callerKey == null) {
            return PolicyOutcome(
                decision = decisionOf(line.anonymousDecision),
                reason = "anonymous",
                lineKnown = true,
                vip = false,
                profileRef = null,
                contextRef = null,
                matched = false
            )
        }

        // 5. Caller not found on device -> per-line unknown decision.
        val entry = bundle.entries.firstOrNull { it.callerKey == signal.callerKey }
        if (entry == null) {
            return PolicyOutcome(
                decision = decisionOf(line.unknownCallerDecision),
                reason = "unknown_caller",
                lineKnown = true,
                vip = false,
                profileRef = null,
                contextRef = null,
                matched = false
            )
        }

        // 6. Revoked access -> per-line unknown decision, no VIP bypass.
        if (entry.revoked) {
            // The vip flag is forced to false here, so vip is never reported for a revoked
            // entry.
            return outcome(entry, forced = decisionOf(line.unknownCallerDecision), reason = "revoked", vip = false)
        }

        // 7. Blocked -> hard Block. Never bypassed.
        if (decisionOf(entry.decision) == VoiceDecision.BLOCK) {
            // This check comes before the temporary-expiry, VIP and window steps, so a synced
            // Block can't be softened by them. It still comes after revoked, which uses the line's
            // unknown-caller decision.
            return outcome(entry, forced = VoiceDecision.BLOCK, reason = "blocked")
        }

        // 8. Temporary code expired -> per-line unknown decision.
        val tempMillis = entry.temporaryCodeExpiresAt?.let { parseIsoMillis(it) }
        // The expiry instant itself counts as expired (<=). An unparseable expiry string gives
        // null and is treated as no expiry, so the entry stays active.
        if (tempMillis != null && tempMillis <= signal.nowMillis) {
            return outcome(entry, forced = decisionOf(line.unknownCallerDecision), reason = "temporary_code_expired")
        }

        // 9. VIP -> entry decision, bypasses time windows.
        if (entry.vip) {
            return outcome(entry, forced = decisionOf(entry.decision), reason = "vip")
        }

        // 10. Time window(s) -> per-line outside-window decision.
        val entryOk = withinAny(entry.windows, signal.isoWeekday, signal.minuteOfDay)
        val lineOk = withinAny(line.windows, signal.isoWeekday, signal.minuteOfDay)
        // Both the entry's and the line's windows must be open; either one closed gives the
        // outside-window decision.
        if (!entryOk || !lineOk) {
            return outcome(entry, forced = decisionOf(line.outsideWindowDecision), reason = "outside_window")
        }

        // 11. In window -> entry decision.
        return outcome(entry, forced = decisionOf(entry.decision), reason = "matched")
    }

    /**
     * vip defaults to the entry's own flag. lineKnown and matched are always true for
     * outcomes built from a found entry.
     */
    private fun outcome(entry: PolicyEntry, forced: VoiceDecision, reason: String, vip: Boolean = entry.vip): PolicyOutcome =
        PolicyOutcome(
            decision = forced,
            reason = reason,
            lineKnown = true,
            vip = vip,
            profileRef = entry.profileRef,
            contextRef = entry.contextRef,
            matched = true
        )

    /**
     * Freshness gate independent of a particular decision: is the cached
     * policy usable at all? Used by [PolicyCacheStatus.of].
     *
     * [cacheSchemaVersion] = the cached bundle's schema version (== schemaVersion).
     * [serverPolicyVersion] = the last version the server claimed; a mismatch
     * with [cachePolicyVersion] means "changed → stale".
     * [supportedSchemaVersion] = the newest schema this client understands.
     */
    fun evaluateCache(
        cacheSchemaVersion: Int?,
        cachePolicyVersion: String?,
        cacheExpiresAtMillis: Long?,
        serverPolicyVersion: String?,
        supportedSchemaVersion: Int,
        nowMillis: Long,
    ): CacheVerdict {
        // Any missing version or expiry is reported as EXPIRED rather than as a separate state.
        if (cacheSchemaVersion == null || cachePolicyVersion == null || cacheExpiresAtMillis == null) {
            return CacheVerdict.EXPIRED
        }
        // The order of checks sets precedence: an unsupported schema beats a policy change, and a
        // policy change beats expiry. Older schemas are accepted.
        if (cacheSchemaVersion > supportedSchemaVersion) return CacheVerdict.SCHEMA_UNSUPPORTED
        if (serverPolicyVersion != null && serverPolicyVersion != cachePolicyVersion) return CacheVerdict.POLICY_CHANGED
        // Expiry exactly at nowMillis counts as expired.
        if (cacheExpiresAtMillis <= nowMillis) return CacheVerdict.EXPIRED
        return CacheVerdict.FRESH
    }

    /** Best-effort ISO-8601 -> epoch ms. Returns null if unparseable. */
    fun parseIsoMillis(value: String): Long? =
        runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
}
