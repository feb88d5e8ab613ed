/*
 * Unit tests for utility code: the query builder, bsdiff patch application against patches built
 * by the fake server, hashes and log redaction, alarm timing from a server strategy, the OS
 * version string, and splitting of the schema script. The tests that change logging or static
 * build fields set those before the call under test. The static build field is restored
 * afterwards.
 */
package com.valberen.romupdate.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import app.database.RomUpdateDatabaseHelper;

import com.oplus.os.OplusBuild;
import com.valberen.romupdate.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import server.UpdateServer;

public class UtilsTest extends AppHost {
    /**
     * Writes both inputs to temp files because applyPatch takes paths, and returns its boolean
     * result.
     */
    private boolean patch(byte[] old, byte[] patch, File out) throws Exception {
        File oldFile = File.createTempFile("old", null);
        File patchFile = File.createTempFile("patch", null);
        Files.write(oldFile.toPath(), old);
        Files.write(patchFile.toPath(), patch);
        return PatchUtils.applyPatch(oldFile.getPath(), out.getPath(), patchFile.getPath());
    }

    @Test
    public void queryBuilderJoinsClausesWithAnd() {
        // Each clause is wrapped in parentheses before AND, so the OR in the first clause stays
        // grouped. An empty clause throws IllegalStateException.
        assertEquals("(a=1 OR b=2) AND (_id=3)", new QueryBuilder("a=1 OR b=2").and("_id=3").toString());
        try {
            new QueryBuilder("");
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void bsdiffPatchIsAppliedAndBadPatchesRefused() throws Exception {
        // "abcd" -> "abdee!": diff of 4 bytes on the old ones, 2 extra bytes
        byte[] patch = UpdateServer.bsdiff("abcd".getBytes(StandardCharsets.US_ASCII),
                "abdee!".getBytes(StandardCharsets.US_ASCII));
        File out = File.createTempFile("new", null);
        assertTrue(patch(new byte[] {'a', 'b', 'c', 'd'}, patch, out));
        assertArrayEquals("abdee!".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(out.toPath()));

        // Two bad patches are tried: one with its first byte changed and one cut to 20 bytes. Both
        // throw IOException rather than returning false.
        byte[] badMagic = patch.clone();
        badMagic[0] = 'X';
        for (byte[] bad : new byte[][] {badMagic, Arrays.copyOf(patch, 20)}) {
            try {
                patch("abcd".getBytes(StandardCharsets.US_ASCII), bad, out);
                fail();
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void hashesAndRedaction() {
        // MD5 comes out in lowercase hex and SHA-256 in uppercase. An empty input to sha256Hex
        // returns an empty string, not a digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", RomUpdateUtils.md5Hex("abc".getBytes(StandardCharsets.UTF_8)));
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", RomUpdateUtils.sha256Hex("abc"));
        assertEquals("", RomUpdateUtils.sha256Hex(""));

        // Turns logging on so the redacted JSON is logged. Only messages starting with "Utils:{"
        // are collected, and the imei and otaVersion values must be gone while productName stays.
        Settings.System.putString(app.getContentResolver(), "log_switch_type", "1");
        app.getContentResolver().notifyChange(Settings.System.getUriFor("log_switch_type"), null);
        ShadowLog.clear();
        RomUpdateUtils.removeSensitiveFields("{\"imei\":\"123\",\"otaVersion\":\"V1\",\"productName\":\"p\"}");
        String logged = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RUSApplication")) {
            logged += item.msg.startsWith("Utils:{") ? item.msg : "";
        }
        assertFalse(logged.contains("123") || logged.contains("V1"));
        assertTrue(logged.contains("\"productName\":\"p\""));
    }

    private ShadowAlarmManager.ScheduledAlarm filterCheckAlarm() {
        return alarm("com.oplus.romupdate.broadcast.rom_update_filter_check");
    }

    @Test
    public void serverStrategyTimesTheCheckAndFallsBackToTheClients() throws Exception {
        // Waits for the app's own filter-check alarm before the strategy calls set theirs.
        awaitAlarm("com.oplus.romupdate.broadcast.rom_update_filter_check");
        // Strategy v1 with round 3600 and offset 60 gives a server_auto alarm within one hour plus
        // one second of now, which fits a round counted in seconds.
        PreferenceUtils.setStringPref(app, "check_cycle_strategy_version", "v1");
        PreferenceUtils.setLongPref(app, "check_cycle_round", 3600);
        PreferenceUtils.setLongPref(app, "check_cycle_offset", 60);
        long now = System.currentTimeMillis();
        TimeUtils.setAlarmByServerStrategy(app, true);
        ShadowAlarmManager.ScheduledAlarm alarm = filterCheckAlarm();
        assertEquals("server_auto", shadowOf(alarm.operation).getSavedIntent().getStringExtra("query_mode"));
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 3600_000L + 1000);

        // A round of 0 falls back to a client_auto alarm within 48 hours, and the strategy version
        // preference is removed.
        PreferenceUtils.setLongPref(app, "check_cycle_round", 0);
        TimeUtils.setAlarmByServerStrategy(app, true);
        alarm = filterCheckAlarm();
        assertEquals("client_auto", shadowOf(alarm.operation).getSavedIntent().getStringExtra("query_mode"));
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 48 * 3600_000L);
        assertEquals(null, PreferenceUtils.getStringPref(app, "check_cycle_strategy_version", null));
    }

    @Test
    public void osVersionComesFromTheOsRelease() {
        String release = OplusBuild.VERSION.RELEASE;
        try {
            // "V13.1.0_Beta" becomes "OS13.1.0beta": the leading V is replaced by OS, the
            // underscore is dropped and the suffix is lowercased. A null release gives "OSV1.0.0".
            OplusBuild.VERSION.RELEASE = "V13.1.0_Beta";
            assertEquals("OS13.1.0beta", DeviceInfoUtils.getOsVersion(app));
            OplusBuild.VERSION.RELEASE = null;
            assertEquals("OSV1.0.0", DeviceInfoUtils.getOsVersion(app));
        } finally {
            // Restores the static field so that later tests see the real release.
            OplusBuild.VERSION.RELEASE = release;
        }
    }

    @Test
    public void schemaScriptSplitsOnSemicolons() throws Exception {
        // The script splits into two statements. The second keeps its closing ");", so the split
        // leaves the terminating semicolon on the statement.
        List<String> statements = RomUpdateDatabaseHelper.readSqlStatements("/assets/tables.txt");
        assertEquals(2, statements.size());
        assertTrue(statements.get(1).startsWith("CREATE TABLE update_list") && statements.get(1).endsWith(");"));
    }
}
