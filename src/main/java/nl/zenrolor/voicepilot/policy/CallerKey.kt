package nl.zenrolor.voicepilot.policy

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import nl.zenrolor.voicepilot.phone.DialCountry

/**
 * The caller's pseudonymous key: HMAC-SHA256 over the E.164 number, keyed by the device salt.
 * Raw numbers never leave the device.
 */
object CallerKey {

    /** [DialCountry.e164], so `06…`, `00316…` and `+316…` give one key; null is anonymous. */
    fun normalize(raw: String?): String? = DialCountry.e164(raw)

    fun derive(salt: String, raw: String?): String? {
        val number = normalize(raw) ?: return null
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt.encodeToByteArray(), "HmacSHA256")) }
        return mac.doFinal(number.encodeToByteArray()).joinToString("") { "%02x".format(it) }
    }
}
