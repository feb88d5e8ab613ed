package source;

import crypto.SceneCipher;

import cryptoconfig.SecurityConfig;
import cryptoconfig.SessionKey;

import errors.ConfigLoadException;
import errors.UnsupportedAlgorithmException;

import keys.KeyDeriver;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The security configs that CryptoManager was given, and the session key of the enabled one.
 */
public final class SceneConfigSource {
    private static final int CIPHER_TIMEOUT_SECONDS = 60;

    private final List<SecurityConfig> configs;
    private SessionKey sessionKey;

    public SceneConfigSource(List<SecurityConfig> configs) {
        this.configs = configs == null ? new ArrayList<>() : new ArrayList<>(configs);
    }

    /**
     * The enabled config, else the first one.
     */
    public SecurityConfig getConfig() throws ConfigLoadException {
        if (configs.isEmpty()) {
            throw new ConfigLoadException();
        }
        for (SecurityConfig config : configs) {
            if (config.isEnabled()) {
                return config;
            }
        }
        return configs.get(0);
    }

    /**
     * Derived once and shared by every cipher, renewed when it has expired.
     */
    public synchronized SessionKey getSessionKey() throws ConfigLoadException, UnsupportedAlgorithmException,
            NoSuchAlgorithmException {
        if (sessionKey == null || sessionKey.isExpired()) {
            sessionKey = KeyDeriver.deriveKey(getConfig());
        }
        return sessionKey;
    }

    public SceneCipher getCipher() {
        SceneCipher cipher = new SceneCipher(this, CIPHER_TIMEOUT_SECONDS);
        cipher.startTimeout();
        return cipher;
    }

    /**
     * Ends one use of a cipher.
     */
    public boolean verify(SceneCipher cipher) {
        return cipher.release();
    }
}
