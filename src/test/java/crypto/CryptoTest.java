/*
 * Tests the SceneCipher returned by CryptoManager: an encrypt/decrypt round trip, scene export
 * limited to scenes it has recorded, and a clear timeout. Once that timeout runs on the main
 * looper, the cipher refuses to decrypt until startTimeout is called again.
 */
package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valberen.romupdate.AppHost;

import errors.DisabledException;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

public class CryptoTest extends AppHost {
    @Test
    public void cipherRoundTripsAndExportsOnlyRecordedScenes() throws Exception {
        SceneCipher cipher = CryptoManager.getCryptoConfig();
        String sealed = cipher.encrypt("{\"a\":1}");
        assertEquals("{\"a\":1}", cipher.decrypt(sealed));
        // The recorded scene exports with version "1". An unknown scene throws CryptoException.
        JSONObject scene = new JSONObject(cipher.exportScenes("TEST_SCENE_1")).getJSONObject("TEST_SCENE_1");
        assertEquals("1", scene.getString("version"));
        try {
            cipher.exportScenes("OTHER_SCENE");
            fail();
        } catch (CryptoException expected) {
        }
        assertTrue(CryptoManager.verify(cipher));
    }

    @Test
    public void clearTimeoutDisablesUntilRestarted() throws Exception {
        SceneCipher cipher = CryptoManager.getCryptoConfig();
        String sealed = cipher.encrypt("text");
        // Idles the main looper for 61 seconds so the pending clear timeout runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        try {
            cipher.decrypt(sealed);
            fail();
        } catch (CryptoException expected) {
            // The cipher reports being disabled as a CryptoException whose cause is a
            // DisabledException.
            assertTrue(expected.getCause() instanceof DisabledException);
        }
        assertFalse(cipher.release());
        // Restarting the timeout re-enables the cipher, and the text sealed before the timeout
        // decrypts again.
        cipher.startTimeout();
        assertEquals("text", cipher.decrypt(sealed));
        // a cipher whose clear timeout never started can be released too
        assertTrue(new SceneCipher(null, 60).release());
    }
}
