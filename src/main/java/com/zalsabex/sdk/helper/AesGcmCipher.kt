/*
 * Provides AES-GCM authenticated encryption. encrypt prepends a fresh random 12-byte IV to its
 * output, and decrypt splits that prefix back off before passing the rest to decryptWithIv. Every
 * failure, including a tag mismatch, returns null.
 */
package com.zalsabex.sdk.helper

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object AesGcmCipher : AesKeyBase() {
    private const val IV_LEN = 12
    private const val TAG_LEN = 16
    fun decrypt(key: SecretKey, ciphertext: ByteArray): ByteArray? {
        // The input must hold the IV plus at least one more byte, so a 12-byte array returns null.
        if (ciphertext.size <= IV_LEN) {
            return null
        }
        val iv = ciphertext.copyOfRange(0, IV_LEN)
        val ct = ciphertext.copyOfRange(IV_LEN, ciphertext.size)

        return decryptWithIv(key, iv, ct)
    }

    fun decryptWithIv(key: SecretKey, iv: ByteArray, ciphertext: ByteArray): ByteArray? {
        return try {
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                // The tag length is given in bits: 16 bytes times 8 is 128.
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_LEN * 8, iv))
            }.doFinal(ciphertext)
        } catch(e: Exception) {
            null
        }
    }

    fun encrypt(key: SecretKey, plaintext: ByteArray): ByteArray? {
        try {
            val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
            val ct =
                Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_LEN * 8, iv))
                }.doFinal(plaintext)

            // The output is the IV followed by the ciphertext and its tag, so 20 bytes of
            // plaintext give 12 + 20 + 16 = 48 bytes.
            return iv + ct
        } catch(e: Exception) {
            return null
        }
    }
}
