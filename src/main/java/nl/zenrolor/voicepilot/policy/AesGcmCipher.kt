/*
 * Encrypts and decrypts policy payloads with AES-GCM under one key, putting the IV in front so
 * that decrypt can rebuild the parameters from the payload alone.
 */
package nl.zenrolor.voicepilot.policy

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM cipher; the encrypted payload is the IV followed by ciphertext and tag.
 */
class AesGcmCipher(private val key: SecretKey) : PolicyCipher {
  override fun encrypt(plain: ByteArray): ByteArray {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    // No IV is passed, so the provider picks a new one on each call; the require keeps the fixed
    // 12-byte split that decrypt relies on.
    cipher.init(Cipher.ENCRYPT_MODE, key)
    val iv = cipher.iv
    require(iv.size == IV_BYTES) { "onverwachte IV-lengte" }
    return iv + cipher.doFinal(plain)
  }

  override fun decrypt(payload: ByteArray): ByteArray? {
    // Payloads of 12 bytes or fewer hold no ciphertext; any failure, including a tag mismatch,
    // returns null.
    if (payload.size <= IV_BYTES) return null
    return try {
      val cipher = Cipher.getInstance(TRANSFORMATION)
      cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, payload.copyOfRange(0, IV_BYTES)))
      cipher.doFinal(payload.copyOfRange(IV_BYTES, payload.size))
    } catch (_: Throwable) {
      null
    }
  }

  companion object {
    const val TRANSFORMATION = "AES/GCM/NoPadding"
    const val IV_BYTES = 12
    const val TAG_BITS = 128
  }
}
