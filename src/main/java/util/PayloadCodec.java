/*
 * encode and decode are exact inverses under the one fixed key, and each encode draws a fresh IV,
 * so equal inputs give different outputs. A new Cipher is made on every call because Cipher
 * objects hold state, while the shared SecureRandom serves every thread.
 */
package util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The voice protocol's payload encryption, used on every login body, signaling frame and telemetry event:
 * AES-128/CBC/PKCS5 under the protocol key, the body being a fresh 16-byte IV followed by the cipher text.
 */
public final class PayloadCodec {
    private static final SecretKeySpec KEY = new SecretKeySpec("vodka-wire-key-1".getBytes(StandardCharsets.US_ASCII), "AES");
    private static final SecureRandom RANDOM = new SecureRandom();

    private PayloadCodec() {
    }

    public static byte[] encode(byte[] plain) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain);
        // copyOf keeps the IV as the first 16 bytes and also sizes the result, and the cipher text
        // is copied in after it; a 20-byte plain text pads to 32 bytes, giving 48 bytes in all.
        byte[] out = Arrays.copyOf(iv, 16 + body.length);
        System.arraycopy(body, 0, out, 16, body.length);
        return out;
    }

    public static byte[] encodeText(String text) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decode(byte[] encoded) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // 32 bytes is the shortest valid payload, an IV plus one padded block, since even empty
        // input pads to 16 bytes; other bad lengths or bad padding throw from doFinal.
        if (encoded.length < 32) throw new IllegalBlockSizeException("payload too short: " + encoded.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is read directly from the first 16 bytes, and doFinal decrypts the rest in place
        // without copying it.
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(encoded, 0, 16));
        return cipher.doFinal(encoded, 16, encoded.length - 16);
    }
}
