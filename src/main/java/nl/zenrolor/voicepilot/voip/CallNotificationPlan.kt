package nl.zenrolor.voicepilot.voip

/**
 * Lebenszyklus der Anruf-Benachrichtigung, abgeleitet aus dem
 * VoiceSessionState.
 */
enum class CallNotificationPlan {
    RINGING, ACTIVE, CANCEL;

    /** `true`, sobald der Klingelton der Benachrichtigung enden soll
     *  (alles ausser RINGING). */
    val cancelsRingtone: Boolean get() = this != RINGING

    companion object {
        /**
         * A null state maps to CANCEL, so an unknown session clears the notification.
         */
        fun of(state: VoiceSessionState?): CallNotificationPlan = when (state) {
            VoiceSessionState.RINGING -> RINGING
            // HOLD keeps the ongoing-call notification and stops the ringtone.
            VoiceSessionState.ACTIVE, VoiceSessionState.HOLD -> ACTIVE
            else -> CANCEL
        }
    }
}
