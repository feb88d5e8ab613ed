/*
 * Process-wide holder for a SceneConfigSource built from the given security configs, exposing its
 * cipher and verification through static calls. init must run before getCryptoConfig or verify,
 * since until then no source is set. The lazy singleton creation and the one-time init share a
 * single lock.
 */
package crypto;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import source.SceneConfigSource;

import cryptoconfig.SecurityConfig;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CryptoManager {
    /**
     * Stays true after the first init and is never reset.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final Object lock = new Object();

    @SuppressLint("StaticFieldLeak")
    private static CryptoManager instance;

    private SceneConfigSource configSource;

    private CryptoManager() {
    }

    public static SceneCipher getCryptoConfig() {
        return getInstance().configSource.getCipher();
    }

    public static boolean verify(SceneCipher cipher) {
        return getInstance().configSource.verify(cipher);
    }

    public static void init(@NonNull Context context, @NonNull List<SecurityConfig> configs) {
        // Only the first call initializes the manager; a concurrent call waits until it is done
        synchronized (lock) {
            // getAndSet makes every later call return without replacing the existing source.
            if (initialized.getAndSet(true)) {
                return;
            }
            getInstance().configSource = new SceneConfigSource(configs);
        }
    }

    private static CryptoManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new CryptoManager();
            }
        }
        return instance;
    }
}
