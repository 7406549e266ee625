package nl.zenrolor.voicepilot.events

/**
 * The typed VoiceLab event families this app emits.
 */
enum class VoiceLabEventType(
    /** The wire value for this family. */
    val wire: String,
) {
    /**
     * Wire strings are kept separate from constant names, so renaming a constant must not change
     * its wire value.
     */
    DeviceCapabilityReport("DeviceCapabilityReport"),
    NativeBridgeConnected("NativeBridgeConnected"),
    IncomingCallObserved("IncomingCallObserved"),
    ScreeningDecision("ScreeningDecision"),
    CallStateChanged("CallStateChanged"),
    RingtoneTestResult("RingtoneTestResult"),
    DualSimReachabilityResult("DualSimReachabilityResult"),
}
