/*
 * Rebuilds an RSA public key from Base64 X.509 bytes and encrypts one UTF-8 string in a single
 * block.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA/ECB/PKCS1 encryption with a Base64 X.509 public key; the result is Base64, or null on
 * failure.
 */
public class RSAUtil {
    public static String encrypt(String plain, String base64PublicKey) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS#1 v1.5 padding lets one block hold at most the key size in bytes minus 11, e.g.
            // 245 bytes for a 2048-bit key; longer text throws and gives null. NO_WRAP keeps the
            // output on one line.
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.e("RSAUtil", "encrypt failed: " + e);
            return null;
        }
    }
}
