package com.zalsabex.sdk.helper

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Hex digests the SDK derives ids and signatures with. */
object HashHelper {
    /** SHA-256 of the text, as lower-case hex. */
    @JvmStatic
    fun hash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { it.toHex() }

    /** HMAC-SHA256 of text under key, as lower-case hex. */
    @JvmStatic
    fun hmacSha256(key: String, text: String): String =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
            .doFinal(text.toByteArray()).joinToString("") { it.toHex() }
}

/** AES key material from a seed. */
object CryptoUtils {
    /** The 32 bytes of the seed's SHA-256: an AES-256 key. */
    fun keyBytesFromSeed(seed: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
}
