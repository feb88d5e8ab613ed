/*
 * Encrypts and decrypts strings with an AES session key from a SceneConfigSource, and records
 * per-scene key material that can be exported. Keys come either straight from the source or from a
 * derived key held in a CryptoKeyCache. startTimeout schedules a DispatchRunnable on the main
 * thread that calls disable when the timeout elapses, wiping the cache and scene records and
 * blocking encrypt, decrypt and exportScenes until startTimeout runs again. encrypt must run
 * before exportScenes, because it is what fills the scene records, while release wipes the same
 * state without blocking.
 */
package crypto;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import codec.CryptoUtils;

import source.SceneConfigSource;

import cache.CryptoKeyCache;

import cryptoconfig.SceneCryptoConfig;
import cryptoconfig.SecurityConfig;
import cryptoconfig.SessionKey;
import cryptoconfig.StringPair;

import errors.ConfigLoadException;
import errors.DisabledException;
import errors.UnsupportedAlgorithmException;

import keys.KeyDeriver;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public final class SceneCipher {
    private final SceneConfigSource configSource;

    /**
     * Set by disable and cleared only by startTimeout; while true, encrypt, decrypt and
     * exportScenes throw and release returns false.
     */
    private boolean disabled;
    private Handler handler;

    private final CryptoKeyCache keyCache;
    /**
     * Created once and reused, so removeCallbacks cancels the same instance that was posted.
     */
    private DispatchRunnable clearTask;

    private int timeoutSeconds = 60;
    /**
     * Maps a scene name to its key material; filled by encrypt and read by exportScenes.
     */
    private final HashMap<String, SceneCryptoConfig> sceneConfigs;

    public SceneCipher(SceneConfigSource configSource, int timeoutSeconds) {
        this.configSource = configSource;
        keyCache = new CryptoKeyCache();
        sceneConfigs = new HashMap<>();
        this.timeoutSeconds = timeoutSeconds;
    }

    private SecurityConfig getConfig() throws ConfigLoadException {
        return configSource.getConfig();
    }

    /**
     * Run by DispatchRunnable kind 0 when the timeout elapses.
     */
    public static void disable(SceneCipher cipher) {
        cipher.disabled = true;
        cipher.keyCache.clear();
        cipher.sceneConfigs.clear();
    }

    @NonNull
    private SessionKey loadKey() throws UnsupportedAlgorithmException, ConfigLoadException, NoSuchAlgorithmException {
        // When the config is enabled the source supplies the key on each call and the cache is
        // bypassed; otherwise a key derived from the config is cached, so derivation runs only on
        // a cache miss.
        if (configSource.getConfig().isEnabled()) {
            return configSource.getSessionKey();
        }
        SessionKey sessionKey = keyCache.get();
        if (sessionKey == null) {
            sessionKey = KeyDeriver.deriveKey(configSource.getConfig());
            keyCache.put(sessionKey);
        }
        return sessionKey;
    }

    /**
     * Restarts the countdown: any pending clear is removed first, so repeated calls push the
     * deadline back instead of stacking clears.
     */
    public final void startTimeout() {
        disabled = false;
        Handler handler = this.handler;
        if (handler != null && clearTask != null) {
            handler.removeCallbacks(this.clearTask);
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            this.handler = handler;
        }
        if (clearTask == null) {
            clearTask = new DispatchRunnable(this, 0);
        }
        // The delay is in milliseconds; for example, a timeout of 60 seconds posts the clear 60000
        // ms later.
        handler.postDelayed(this.clearTask, timeoutSeconds * 1000);
    }

    @NonNull
    public final String decrypt(String text) throws CryptoException {
        try {
            if (disabled) throw new DisabledException();
            StringPair envelope = CryptoUtils.parseEnvelope(text);
            String first = envelope.getFirst();
            String second = envelope.getSecond();
            SessionKey loadedKey = loadKey();
            String keyValue = loadedKey.getKey();
            String algorithm = loadedKey.getAlgorithm();
            // Only an "AES" key is accepted; any other name, or null, becomes
            // UnsupportedAlgorithmException.
            if (!"AES".equals(algorithm)) {
                throw new UnsupportedAlgorithmException(algorithm);
            }
            return CryptoUtils.decryptText(first, keyValue, second);
        } catch (JSONException | ConfigLoadException | BadPaddingException | UnsupportedAlgorithmException |
                 NoSuchAlgorithmException | IllegalBlockSizeException | NoSuchPaddingException |
                 InvalidKeyException | InvalidAlgorithmParameterException | DisabledException e) {
            // Every listed failure, including a disabled cipher, reaches callers as a single
            // CryptoException that keeps the cause.
            throw new CryptoException(e);
        }
    }

    @NonNull
    public final String encrypt(String text) throws CryptoException {
        try {
            if (disabled) throw new DisabledException();
            SecurityConfig config = getConfig();
            SessionKey loadedKey = loadKey();
            String keyValue = loadedKey.getKey();
            // A fresh IV is made on each call and carried in the envelope together with the
            // ciphertext.
            String iv = CryptoUtils.generateIv();
            String algorithm = loadedKey.getAlgorithm();
            if (!"AES".equals(algorithm)) {
                throw new UnsupportedAlgorithmException(algorithm);
            }
            String result = CryptoUtils.buildEnvelope(CryptoUtils.encryptText(text, keyValue, iv), iv);
            String derivedKeyValue = KeyDeriver.deriveKeyValue(loadedKey.getKey(),
                    config.getAsymmetricAlgorithm(), config.getSecondaryKey());
            String token = loadedKey.getToken();
            String sceneConfigParam = config.getPrimaryKey();
            // Each call overwrites the record under the fixed scene name "TEST_SCENE_1", so only
            // the key material from the latest encrypt can be exported.
            sceneConfigs.put("TEST_SCENE_1", new SceneCryptoConfig(derivedKeyValue,
                    token, sceneConfigParam));
            return result;
        } catch (ConfigLoadException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException |
                 BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException |
                 UnsupportedAlgorithmException | InvalidKeySpecException | JSONException | DisabledException e) {
            throw new CryptoException(e);
        }
    }

    @NonNull
    public final String exportScenes(@NonNull String... scenes) throws CryptoException {
        // Every requested scene must already be recorded by encrypt. An empty argument list
        // exports an empty map.
        Collection<String> scenesArray = Arrays.asList(scenes);
        try {
            if (disabled) throw new DisabledException();
            HashMap<String, SceneCryptoConfig> sceneConfigMap = new HashMap<>();
            for (String scene : scenesArray) {
                SceneCryptoConfig config = sceneConfigs.get(scene);
                if (config == null) {
                    // Thrown here and caught below, so a missing scene reaches the caller as a
                    // CryptoException rather than escaping unchecked.
                    throw new NullPointerException(String.format(
                            "scene(%s) not found in cryptoConfigs.", scene));
                }
                sceneConfigMap.put(scene, config);
            }
            return CryptoUtils.exportConfigs(sceneConfigMap);
        } catch (NullPointerException | JSONException | DisabledException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Cancels the pending clear and wipes keys and scene records without setting disabled, so the
     * cipher stays usable and re-derives keys on demand; returns false when the timeout clear has
     * already run.
     */
    public final boolean release() {
        if (disabled) return false;
        if (handler != null) handler.removeCallbacks(this.clearTask);
        keyCache.clear();
        sceneConfigs.clear();
        return true;
    }
}
