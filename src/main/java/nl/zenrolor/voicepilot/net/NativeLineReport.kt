package nl.zenrolor.voicepilot.net

/**
 * Rapport over één lijn (SIM-slot) van het toestel.
 */
data class NativeLineReport(
    val lineKey: String,
    val slotLabel: String,
    val simType: String = UNKNOWN,
    /** Netwerkprovider; `null` als die niet bekend is. */
    val provider: String? = null,
    val wifiCalling: String = UNKNOWN,
    val volte: String = UNKNOWN,
    val dataSwitching: String = UNKNOWN,
) {
    /**
     * This is the default for every string field except provider, which uses null when the value
     * is not known.
     */
    companion object {
        const val UNKNOWN = "unknown"
    }
}
