package nl.zenrolor.voicepilot.telecom

/**
 * Which evidence narrowed the line (see [LineResolver]).
 * [wire] is the stable name used in diagnostic payloads and events.
 */
enum class LineResolutionSource(val wire: String) {
    /**
     * The wire strings are stable names in payloads and events; renaming one changes what
     * consumers receive.
     */
    TelephonySubscriptionId("telephony_subscription_id"),
    HandleId("handle_id"),
    HandleIccid("handle_iccid"),
    PhoneAccountAddress("phone_account_address"),
    TelephonyCallState("telephony_call_state"),
    /**
     * None means no evidence narrowed the line.
     */
    None("none"),
}
