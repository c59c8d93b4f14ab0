/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. Both directions use
 * the one fixed IV held by the object, so ciphertext carries no IV prefix. Any failure yields null
 * instead of an exception.
 */
package com.zalsabex.sdk.helper

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

object AesCbcCipher : AesKeyBase() {
    private const val IV_LEN = 16
    private val zeroIv = IvParameterSpec(ByteArray(IV_LEN))
    fun decrypt(key: SecretKey, ciphertext: ByteArray): ByteArray? {
        return try {
            Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
                // Catching every Exception turns a wrong key or bad padding into null rather than
                // a crash.
                init(Cipher.DECRYPT_MODE, key, zeroIv)
            }.doFinal(ciphertext)
        } catch (e: Exception) {
            null
        }
    }

    fun encrypt(key: SecretKey, plaintext: ByteArray): ByteArray? {
        try {
            return Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
                init(Cipher.ENCRYPT_MODE, key, zeroIv)
            }.doFinal(plaintext)
        } catch (e: Exception) {
            return null
        }
    }
}
