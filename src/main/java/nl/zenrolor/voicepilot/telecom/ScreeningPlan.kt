package nl.zenrolor.voicepilot.telecom

import nl.zenrolor.voicepilot.policy.VoiceDecision

/**
 * The four [android.telecom.CallScreeningService.CallResponse] side-effect toggles, resolved from
 * a [VoiceDecision] and whether the call is routed. See [Companion.of] for the mapping.
 */
data class ScreeningPlan(
    val disallowCall: Boolean,
    val rejectCall: Boolean,
    val skipCallLog: Boolean,
    val skipNotification: Boolean,
) {
    companion object {
        val ALLOW = ScreeningPlan(
            disallowCall = false,
            rejectCall = false,
            skipCallLog = false,
            skipNotification = false,
        )
        /**
         * Unlike ROUTED, this leaves no call log entry and no notification, so the user never sees
         * the call.
         */
        val BLOCKED = ScreeningPlan(
            disallowCall = true,
            rejectCall = true,
            skipCallLog = true,
            skipNotification = true,
        )

        /**
         * Reroute plan: the call is rejected without a notification, but still shows up in the
         * call log.
         */
        val ROUTED = ScreeningPlan(
            disallowCall = true,
            rejectCall = true,
            skipCallLog = false,
            skipNotification = true,
        )

        /**
         * Resolve the plan for [decision]. A [routed] call always gets [ROUTED]; otherwise
         * [VoiceDecision.BLOCK] gets [BLOCKED] and anything else [ALLOW].
         */
        fun of(
            decision: VoiceDecision,
            routed: Boolean,
        ): ScreeningPlan {
            // The order of the branches matters, because routing wins over the decision. A BLOCK
            // decision on a routed call still gets ROUTED, so it appears in the call log.
            return when {
                routed -> ROUTED
                decision == VoiceDecision.BLOCK -> BLOCKED
                else -> ALLOW
            }
        }
    }
}
