package nl.zenrolor.voicepilot.policy

/** Answers locally whether a call may be accepted. */
interface PolicyProvider {
    /** Evaluate a call against the active policy bundle. */
    fun decide(signal: CallSignal): PolicyOutcome
    /** Replace the active bundle (after a successful sync). */
    fun replace(bundle: VoicePolicyBundle?)
    /** Current bundle, or null when none is held. */
    val bundle: VoicePolicyBundle?
    /** Cache status at the given time. */
    fun status(nowMillis: Long): PolicyCacheStatus
    /** Whether the cache is still fresh at the given time. */
    fun isFresh(nowMillis: Long): Boolean
    /** Drop the bundle. */
    fun clear()
}
