package nl.zenrolor.voicepilot.events

/**
 * A VoiceLab event: what happened, on which run, at which stage, when. The [runId] is
 * optional (an event can precede a run).
 */
data class VoiceLabEvent(
    val runId: String?,
    val type: VoiceLabEventType,
    val stage: BridgeStage,
    val occurredAtMillis: Long,
    /** Provider code, if known. */
    val providerCode: String? = null,
    /** Failure code, or null on success. */
    val errorCode: String? = null,
    /** Structured metadata. */
    val metadata: Map<String, Any?> = emptyMap(),
)
