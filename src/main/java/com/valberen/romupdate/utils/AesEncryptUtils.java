package com.valberen.romupdate.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request body of the server exchange, and the AES of the push content.
 */
public final class AesEncryptUtils {
    // AES-256 key and IV of the push content (AES/CBC/PKCS5Padding, base64)
    static final String PUSH_KEY_HEX = "5c1e0a4f9b7d23e8a6f0c4b19d2e7a3581f6c0de4b9a72e5d3c8f1a06b4e9d27";
    static final String PUSH_IV_HEX = "a3f09c1e5d7b24680e9f1c3a5b7d2e4f";

    /**
     * The JSON body posted to the server: the encrypted envelope and the protocol version.
     */
    public static final class JsonRequest {
        private final String params;
        private final String version;

        public JsonRequest(String params, String version) {
            this.params = params;
            this.version = version;
        }
    }

    /**
     * Returns the plain text of the base64 push content, or null when it can't be decrypted.
     */
    public static String decrypt(String content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex(PUSH_KEY_HEX), "AES"),
                    new IvParameterSpec(hex(PUSH_IV_HEX)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(content)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            RusLogger.logError("AesEncryptUtils", "decrypt push content error: " + e);
            return null;
        }
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
