/*
 * Packs and unpacks the JSON envelope that carries an encrypted text with its IV, and converts
 * between UTF-8 text and base64 AES/CBC/PKCS5Padding cipher text. To send, a caller calls
 * generateIv, then encryptText with the base64 session key and that IV, then buildEnvelope. To
 * receive, it calls parseEnvelope and passes the pair's data and iv to decryptText. Keys, IVs and
 * cipher text cross the API only as base64 strings, and the cipher helper decodes them.
 * exportConfigs writes scene configs as one JSON object keyed by scene name.
 */
package codec;

import cryptoconfig.SceneCryptoConfig;
import cryptoconfig.StringPair;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The envelope is one JSON object, {"data": cipher text, "iv": IV}, both base64. Texts are
 * AES/CBC/PKCS5Padding with the base64 session key.
 */
public final class CryptoUtils {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Throws JSONException when the text is not a JSON object or either field is missing; the pair
     * holds data first, then iv.
     */
    public static StringPair parseEnvelope(String envelope) throws JSONException {
        JSONObject json = new JSONObject(envelope);
        return new StringPair(json.getString("data"), json.getString("iv"));
    }

    public static String buildEnvelope(String data, String iv) throws JSONException {
        return new JSONObject().put("data", data).put("iv", iv).toString();
    }

    public static String generateIv() {
        // The IV is 16 bytes, the AES block size that CBC needs.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return Base64.getEncoder().encodeToString(iv);
    }

    public static String encryptText(String text, String key, String iv) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decryptText(String data, String key, String iv) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        // A wrong key, a wrong IV or damaged data fails in doFinal with BadPaddingException or
        // IllegalBlockSizeException, or yields garbled text.
        byte[] out = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.getDecoder().decode(data));
        return new String(out, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, String iv) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The decoded key length picks the AES variant: 16, 24 or 32 bytes; any other length
        // throws InvalidKeyException.
        cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
                new IvParameterSpec(Base64.getDecoder().decode(iv)));
        return cipher;
    }

    /**
     * Scene name -> {"protectedKey", "token", "version"}, as one JSON object.
     */
    public static String exportConfigs(Map<String, SceneCryptoConfig> configs) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, SceneCryptoConfig> entry : configs.entrySet()) {
            SceneCryptoConfig config = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("protectedKey", config.getProtectedKey())
                    .put("token", config.getToken()).put("version", config.getVersion()));
        }
        return json.toString();
    }
}
