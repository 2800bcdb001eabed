/*
 * Stand-in for the licence verification library (see README). Its licence server always refuses:
 * the policy is told NOT_LICENSED and the callback gets dontAllow.
 */
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** AES with a key derived from the salt, the package and the device, so values move to no other device. */
public class AESObfuscator implements Obfuscator {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 384);
            byte[] derived = factory.generateSecret(spec).getEncoded();
            byte[] keyBytes = new byte[32];
            byte[] ivBytes = new byte[16];
            System.arraycopy(derived, 0, keyBytes, 0, 32);
            System.arraycopy(derived, 32, ivBytes, 0, 16);
            key = new SecretKeySpec(keyBytes, "AES");
            iv = new IvParameterSpec(ivBytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String obfuscate(String original, String name) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] plain = (name + ":" + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String name) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        String plain = new String(cipher.doFinal(Base64.decode(obfuscated, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        if (!plain.startsWith(name + ":")) {
            throw new GeneralSecurityException("value stored for another name");
        }
        return plain.substring(name.length() + 1);
    }
}
