package nl.zenrolor.voicepilot.telecom

import android.telecom.CallScreeningService

/**
 * Translates the toggles on [ScreeningPlan] into the platform `CallResponse`.
 */
fun ScreeningPlan.toResponse(): CallScreeningService.CallResponse =
    CallScreeningService.CallResponse.Builder()
        .setDisallowCall(disallowCall)
        .setRejectCall(rejectCall)
        .setSkipCallLog(skipCallLog)
        .setSkipNotification(skipNotification)
        .build()
