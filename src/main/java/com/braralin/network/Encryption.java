package com.braralin.network;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the remembered VOD password: a key from a string, and a message encrypted to
 * bytes (a random IV, then the cipher text) and back.
 */
public class Encryption {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /** The key is the string's bytes: 16, 24 or 32 of them. */
    public static SecretKey generateKey(String password) {
        // The byte count picks AES-128, -192 or -256; any other length fails in init with
        // InvalidKeyException. Characters count as their UTF-8 bytes.
        return new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public static byte[] encryptMsg(String message, SecretKey secret) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the provider makes a random 16-byte IV, which is read back on the
        // next line.
        cipher.init(Cipher.ENCRYPT_MODE, secret);
        byte[] iv = cipher.getIV();
        byte[] text = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
        // For example, a 5-byte message pads to one 16-byte block, so out is 16 + 16 = 32 bytes.
        byte[] out = new byte[iv.length + text.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(text, 0, out, iv.length, text.length);
        return out;
    }

    public static String decryptMsg(byte[] cipherText, SecretKey secret) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 bytes are the IV. A wrong key or altered bytes usually fail the padding
        // check in doFinal.
        cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(cipherText, 0, IV_LENGTH));
        byte[] text = cipher.doFinal(cipherText, IV_LENGTH, cipherText.length - IV_LENGTH);
        return new String(text, StandardCharsets.UTF_8);
    }
}
