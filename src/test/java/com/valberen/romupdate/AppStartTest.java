/*
 * Checks what the app does when it is created and how its idle self-kill is timed. The first test
 * waits for the filter-check alarm, which the app arms off the main thread. It then checks for a
 * pending message 1 on the application's handler, a stored push register id, and a cipher that
 * round-trips text. The second test shows that each scheduleKillSelf call pushes the kill back to
 * fifteen minutes from that call.
 */
package com.valberen.romupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;

import com.valberen.romupdate.utils.PreferenceUtils;

import crypto.CryptoManager;
import crypto.SceneCipher;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class AppStartTest extends AppHost {
    @Test
    public void startArmsTheCheckRegistersPushAndInitialisesCrypto() throws Exception {
        assertNotNull(awaitAlarm("com.oplus.romupdate.broadcast.rom_update_filter_check"));
        Handler handler = ReflectionHelpers.getField(app, "handler");
        assertTrue(handler.hasMessages(1));
        // UNKNOWN is only the default value, so any stored id passes.
        assertNotEquals("UNKNOWN", PreferenceUtils.getStringPref(app, "pref.register_id", "UNKNOWN"));
        SceneCipher cipher = CryptoManager.getCryptoConfig();
        assertEquals("hello", cipher.decrypt(cipher.encrypt("hello")));
    }

    @Test
    public void killSelfWaitsFifteenIdleMinutesFromTheLastCall() {
        UpdateApplication application = (UpdateApplication) app;
        Handler handler = ReflectionHelpers.getField(app, "handler");
        application.scheduleKillSelf();
        shadowOf(handler.getLooper()).idleFor(Duration.ofMinutes(10));
        // Rescheduling at minute 10 moves the kill to minute 25, so the process is alive at minute
        // 20 and killed at minute 25.
        application.scheduleKillSelf();
        shadowOf(handler.getLooper()).idleFor(Duration.ofMinutes(10));
        assertFalse(org.robolectric.shadows.ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(handler.hasMessages(1));
        shadowOf(handler.getLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(Process.myPid()));
    }
}
