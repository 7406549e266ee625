/*
 * Wraps the standard Base64 codec; a malformed string decodes to null instead of throwing.
 */
package nl.zenrolor.voicepilot.policy

object Base64 {
  fun encode(bytes: ByteArray): String = java.util.Base64.getEncoder().encodeToString(bytes)
  fun decode(value: String): ByteArray? = try {
    java.util.Base64.getDecoder().decode(value)
  } catch (_: Throwable) {
    null
  }
}
