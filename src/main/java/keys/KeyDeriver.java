/*
 * Creates a fresh 256-bit AES session key and encrypts such a key under an RSA public key.
 * deriveKey fills a SessionKey with the base64 key, a random UUID token, the config's scene as its
 * name and an absolute expiry. deriveKeyValue takes that base64 key value and the server's base64
 * X.509 key, and returns the RSA-encrypted bytes in base64. Each method throws
 * UnsupportedAlgorithmException for any algorithm name except the one it handles.
 */
package keys;

import cryptoconfig.SecurityConfig;
import cryptoconfig.SessionKey;

import errors.UnsupportedAlgorithmException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

/**
 * Makes session keys and seals them for the server.
 */
public final class KeyDeriver {
    private static final int KEY_LENGTH = 256;

    /**
     * A new random key of the config's symmetric algorithm (only AES), base64, valid for the
     * config's expirySeconds.
     */
    public static SessionKey deriveKey(SecurityConfig config) throws UnsupportedAlgorithmException, NoSuchAlgorithmException {
        // The check comes before any key is generated, so an unsupported config throws without
        // doing any work.
        if (!"AES".equals(config.getSymmetricAlgorithm())) {
            throw new UnsupportedAlgorithmException(config.getSymmetricAlgorithm());
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(KEY_LENGTH);
        SessionKey sessionKey = new SessionKey();
        sessionKey.useAes();
        sessionKey.setKey(Base64.getEncoder().encodeToString(generator.generateKey().getEncoded()));
        sessionKey.setKeyLength(KEY_LENGTH);
        sessionKey.setToken(UUID.randomUUID().toString());
        sessionKey.setName(config.getScene());
        // The expiry is in absolute epoch milliseconds: with expirySeconds 3600 and the clock at
        // 1,000,000 ms, it becomes 4,600,000. The 1000L makes the product a long.
        sessionKey.setExpiryTime(System.currentTimeMillis() + config.getExpirySeconds() * 1000L);
        return sessionKey;
    }

    /**
     * Seals the base64 key with the base64 X.509 public key, and returns the result in base64.
     */
    public static String deriveKeyValue(String key, String algorithm, String publicKey) throws UnsupportedAlgorithmException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        if (!"RSA".equals(algorithm)) {
            throw new UnsupportedAlgorithmException(algorithm);
        }
        PublicKey serverKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        // With PKCS#1 padding the input may be at most the modulus length minus 11 bytes; a
        // 32-byte AES key fits easily in a 2048-bit key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, serverKey);
        return Base64.getEncoder().encodeToString(cipher.doFinal(Base64.getDecoder().decode(key)));
    }
}
