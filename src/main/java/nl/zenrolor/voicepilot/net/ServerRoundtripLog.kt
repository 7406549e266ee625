package nl.zenrolor.voicepilot.net

/** Process-wide record of the last server roundtrips, read by the pilot connection card. */
object ServerRoundtripLog {
    @Volatile private var lastSuccessMillis: Long? = null
    @Volatile private var lastFailureMillis: Long? = null
    @Volatile private var lastErrorCode: String? = null

    fun recordSuccess(nowMillis: Long) {
        lastSuccessMillis = nowMillis
    }

    @Synchronized
    fun recordFailure(nowMillis: Long, code: String) {
        lastFailureMillis = nowMillis
        lastErrorCode = code
    }

    @Synchronized
    fun status(paired: Boolean): PilotConnectionStatus =
        PilotConnection.evaluate(paired, lastSuccessMillis, lastFailureMillis, lastErrorCode)
}
