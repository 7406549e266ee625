/*
 * Every field has a default, so decoding tolerates missing keys, giving no days and minute 0.
 */
package nl.zenrolor.voicepilot.policy

import kotlinx.serialization.Serializable

@Serializable
data class TimeWindow(
    val days: List<Int> = emptyList(),
    val startMinute: Int = 0,
    val endMinute: Int = 0,
)
