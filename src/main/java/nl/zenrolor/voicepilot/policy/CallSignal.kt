/*
 * Immutable snapshot of one call's caller, line, time and cache freshness.
 */
package nl.zenrolor.voicepilot.policy

data class CallSignal(
  val callerKey: String?,
  val anonymous: Boolean,
  val lineKey: String?,
  val nowMillis: Long,
  val isoWeekday: Int,
  val minuteOfDay: Int,
  val cacheFresh: Boolean,
)
