package nl.zenrolor.voicepilot.events

/** The bridge stage an event was emitted from. */
enum class BridgeStage(val wire: String) {
    /**
     * The wire string is what gets sent and stored; changing one makes queued events with the old
     * value fail to load.
     */
    Capability("capability"),
    Incoming("incoming"),
    Screening("screening"),
    CallState("call_state"),
    Result("result"),
}
