package nl.zenrolor.voicepilot.events

/**
 * The single egress point for VoiceLab run events. Callers emit a typed event with whatever
 * context they have; the sink attaches the active [runId], sanitizes the event through
 * [EventSanitizer], and hands it to [EventTransport].
 */
class VoiceLabEventSink(private val transport: EventTransport) {

    /** The run new events are attributed to. Null until set; unset, the transport's active run is used. */
    @Volatile
    var runId: String? = null

    /**
     * Emit one event for the active run (or an unattributed event if none is active). Returns the
     * sanitized event that was handed to the transport.
     */
    fun emit(
        type: VoiceLabEventType,
        stage: BridgeStage,
        metadata: Map<String, Any?> = emptyMap(),
        providerCode: String? = null,
        errorCode: String? = null,
        nowMillis: Long = System.currentTimeMillis(),
    ): VoiceLabEvent {
        // runId is read once here, so a concurrent change affects only later events. @Volatile
        // makes a value set on another thread visible.
        val event = EventSanitizer.sanitize(
            VoiceLabEvent(
                runId = runId ?: transport.activeRunId,
                type = type,
                stage = stage,
                occurredAtMillis = nowMillis,
                providerCode = providerCode,
                errorCode = errorCode,
                metadata = metadata,
            ),
        )
        // The transport gets the sanitized event, never the raw metadata. The caller gets that
        // same sanitized instance back, so it sees exactly what was queued.
        transport.deliver(event)
        return event
    }
}
