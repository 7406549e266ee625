/*
 * Defines a two-way contract for policy payload bytes: encryption declares standard JCE failures,
 * while decryption returns a nullable result callers must handle.
 */
package nl.zenrolor.voicepilot.policy

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Encrypts and decrypts policy payloads. */
interface PolicyCipher {
    /**
     * The annotation makes these exceptions checked for Java callers; Kotlin callers are not
     * forced to catch them.
     */
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encrypt(plain: ByteArray): ByteArray
    fun decrypt(payload: ByteArray): ByteArray?
}
