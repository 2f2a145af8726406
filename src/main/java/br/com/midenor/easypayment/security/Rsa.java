package br.com.midenor.easypayment.security;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import br.com.midenor.easypayment.util.CLog;

/**
 * Encrypts card content for the gateway with its RSA public key.
 */
public class Rsa {

    /**
     * The key is the Base64 of an X.509 public key, with or without the PEM lines. The UTF-8 text is
     * encrypted with PKCS#1 padding in as many blocks as it needs; the blocks are joined and given
     * back as one line of Base64. Null when the key is unusable.
     */
    public static String encryptWithKey(String publicKey, String plainText) {
        try {
            String base64 = publicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] plain = plainText.getBytes(StandardCharsets.UTF_8);
            int block = (key.getModulus().bitLength() + 7) / 8 - 11;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < plain.length; i += block) {
                out.write(cipher.doFinal(plain, i, Math.min(block, plain.length - i)));
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            CLog.e("RSA encryption failed: " + e.getMessage());
            return null;
        }
    }
}
