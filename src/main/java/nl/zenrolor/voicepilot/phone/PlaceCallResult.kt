/*
 * Outcome of OutboundCaller.place: placed, missing CALL_PHONE, or Telecom unavailable/failed.
 */
package nl.zenrolor.voicepilot.phone

sealed interface PlaceCallResult {
    data object Placed : PlaceCallResult
    data object MissingPermission : PlaceCallResult
    data object Unavailable : PlaceCallResult
}
