package br.com.midenor.easypayment.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keyed hash of a masked PAN, so a sale's card can be recognised later without storing it.
 */
public class CHash {

    /**
     * SHA-256 over the key and the masked PAN, in upper-case hex.
     */
    public static String hashPan(String maskedPan, String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((key + ":" + maskedPan).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
