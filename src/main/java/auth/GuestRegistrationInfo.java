/*
 * Draws 16 bytes from SecureRandom and hex-encodes them, two lowercase digits per byte. This gives
 * a 32-character secret that is fixed at construction.
 */
package auth;

import java.security.SecureRandom;

/** What a new guest registers with: a random secret that only this device keeps. */
public class GuestRegistrationInfo {
    public final String secret;

    public GuestRegistrationInfo() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        // %02x keeps leading zeros and prints negative bytes unsigned: 0x0a gives "0a" and -1
        // gives "ff".
        for (byte b : bytes) hex.append(String.format("%02x", b));
        secret = hex.toString();
    }
}
