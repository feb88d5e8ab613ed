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
    // AES-256 key and IV of the push content (AES/CBC/PKCS5Padding), base64
    static final String PUSH_KEY = "XB4KT5t9I+im8MSxnS56NYH2wN5LmnLl08jxoGtOnSc=";
    static final String PUSH_IV = "o/CcHl17JGgOnxw6W30uTw==";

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
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(PUSH_KEY), "AES"),
                    new IvParameterSpec(Base64.getDecoder().decode(PUSH_IV)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(content)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            RusLogger.logError("AesEncryptUtils", "decrypt push content error: " + e);
            return null;
        }
    }
}
