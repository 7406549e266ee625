package nl.zenrolor.voicepilot.phone

import android.telecom.PhoneAccountHandle

/**
 * One line a call can be placed on, identified by its phone account [handle] and shown with
 * [label].
 */
data class CallableLine(
    val handle: PhoneAccountHandle,
    val label: String,
    /** SIM slot index, or null if this is not a SIM line. */
    val slotIndex: Int?,
    /** Per-slot line identity; null for a non-SIM line. */
    val lineKey: String?,
)
