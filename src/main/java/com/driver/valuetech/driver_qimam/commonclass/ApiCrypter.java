package com.driver.valuetech.driver_qimam.commonclass;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the login password before it is sent (AES-128, CBC, PKCS5 padding). The server holds
 * the same key and checks a password by encrypting its own copy the same way.
 */
public class ApiCrypter {

    private static final byte[] KEY = "drvqimamloginkey".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "drvqimamloginiv0".getBytes(StandardCharsets.US_ASCII);

    private final Cipher cipher;

    public ApiCrypter() {
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(String text) throws Exception {
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
