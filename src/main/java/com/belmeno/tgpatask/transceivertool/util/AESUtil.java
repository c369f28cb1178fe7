/*
 * Both methods build a new Cipher for each call from the key's UTF-8 bytes, so the key's byte
 * length selects the AES size. A key of the wrong length fails and yields null.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with a 32-character key, as Base64 text. Both return null on failure,
 * a null key included.
 */
public class AESUtil {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encryptToBase64(String plain, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The key must be 16, 24 or 32 bytes in UTF-8. A 32-letter ASCII key gives 32 bytes,
            // but non-ASCII characters take more than one byte each and change that length.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            // NO_WRAP keeps the output on one line with no trailing newline.
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.e("AESUtil", "encrypt failed: " + e);
            return null;
        }
    }

    public static String decryptFromBase64(String base64, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            // Base64.DEFAULT accepts input both with and without line breaks, so text from
            // encryptToBase64 or wrapped text both decode.
            return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.e("AESUtil", "decrypt failed: " + e);
            return null;
        }
    }
}
