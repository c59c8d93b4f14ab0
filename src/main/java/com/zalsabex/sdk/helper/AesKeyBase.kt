/*
 * Gives each cipher object a way to turn a seed string into an AES key.
 */
package com.zalsabex.sdk.helper

import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

abstract class AesKeyBase() {
    fun deriveKey(seed: String): SecretKey {
        return SecretKeySpec(CryptoUtils.keyBytesFromSeed(seed),"AES")
    }
}
