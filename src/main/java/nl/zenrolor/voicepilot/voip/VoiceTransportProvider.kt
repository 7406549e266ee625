package nl.zenrolor.voicepilot.voip

/**
 * Static holder for the active [VoiceTransport]; the transport can be swapped
 * through [install].
 */
object VoiceTransportProvider {
    /** Install the active transport. */
    fun install(transport: VoiceTransport) {
        instance = transport
    }

    /** The currently installed transport (defaults to [UnavailableVoiceTransport]). */
    fun current(): VoiceTransport = instance

    /**
     * Volatile so a transport set through install on one thread is seen by current on any other
     * thread.
     */
    @Volatile private var instance: VoiceTransport = UnavailableVoiceTransport()
}
