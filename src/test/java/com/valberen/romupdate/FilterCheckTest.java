/*
 * Runs the filter-check broadcast end to end against the update server. It checks what lands in
 * the update_list table, what the server receives and what the app announces. Each test writes
 * configs into the served directory, sets the network and sends the broadcast. It then reads rows
 * through row, server uploads through server.received, and success broadcasts through announced.
 * later backdates the last-check time so that the 20-minute guard does not skip the next unforced
 * check; tests call it between checks.
 */
package com.valberen.romupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.valberen.romupdate.utils.PreferenceUtils;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import provider.UpdateListTable;

public class FilterCheckTest extends AppHost {
    private static final String FILTER_CHECK = "com.oplus.romupdate.broadcast.rom_update_filter_check";
    /**
     * Contains zero and 0xff bytes, so it survives only if stored as a blob, not as text.
     */
    private static final byte[] BINARY = {0, 1, 2, (byte) 0xff, 0};

    private void check() throws Exception {
        broadcast(new Intent(FILTER_CHECK));
    }

    /** The last unforced check was 21 minutes ago, past the service's 20-minute guard. */
    private void later() {
        String key = "pref.rom_update_filter_task_time";
        // Moves the stored time back by 21 minutes instead of waiting: if the stored time is T,
        // the next check sees T minus 1,260,000 ms.
        PreferenceUtils.setLongPref(app, key, PreferenceUtils.getLongPref(app, key) - 21 * 60_000L);
    }

    private Cursor row(String name) {
        Cursor cursor = app.getContentResolver().query(UpdateListTable.CONTENT_URI, new String[] {"xml", "binary"},
                "filterName=?", new String[] {name}, null);
        // Returns null when no row has that name; otherwise the caller must close the cursor.
        return cursor.moveToFirst() ? cursor : null;
    }

    private List<String> announced() {
        List<String> codes = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS".equals(intent.getAction())) {
                // Collects codes from every success broadcast in the order sent, so a code
                // announced twice appears twice.
                codes.addAll(intent.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST"));
            }
        }
        return codes;
    }

    @Test
    public void checkWritesTheServedConfigsUploadsResultsAndAnnouncesThem() throws Exception {
        writeConfig("text_config", "<a>1</a>".getBytes(StandardCharsets.UTF_8));
        writeConfig("binary_config", BINARY);
        setWifi(true);
        check();
        try (Cursor text = row("text_config"); Cursor binary = row("binary_config")) {
            assertEquals("<a>1</a>", text.getString(0));
            assertArrayEquals(BINARY, binary.getBlob(1));
        }
        assertEquals(1, server.received("Download_Result").size());
        assertTrue(server.received("Upgrade_Result").get(0).contains("\"result\":1,\"errorType\":0"));
        // The announced order is binary_config, then text_config, the reverse of the order the
        // files were written.
        assertEquals(Arrays.asList("binary_config", "text_config"), announced());
    }

    @Test
    public void changedConfigArrivesAsPatch() throws Exception {
        writeConfig("text_config", "<config><item>one</item></config>".getBytes(StandardCharsets.UTF_8));
        setWifi(true);
        check();
        // Without later, the second check would fall within 20 minutes and the server would never
        // see a second query.
        later();
        writeConfig("text_config", "<config><item>two</item><item>three</item></config>".getBytes(StandardCharsets.UTF_8));
        check();
        try (Cursor text = row("text_config")) {
            assertEquals("<config><item>two</item><item>three</item></config>", text.getString(0));
        }
        // Index 1 is the second check's report, and it must show that the new content arrived as a
        // patch against the stored content.
        assertTrue(server.received("Upgrade_Result").get(1).contains("\"patchType\":\"PATCH\""));
    }

    @Test
    public void failedRunIsNotCarriedIntoTheNextReport() throws Exception {
        writeConfig("text_config", "<a>1</a>".getBytes(StandardCharsets.UTF_8));
        setWifi(true);
        check();
        ContentValues damaged = new ContentValues();
        damaged.put("xml", "<a>0</a>");
        // Corrupting the stored xml makes the next patch fail, so that run reports result 0 for
        // version 4.
        app.getContentResolver().update(UpdateListTable.CONTENT_URI, damaged, "filterName=?", new String[] {"text_config"});
        writeConfig("text_config", "<a>2</a>".getBytes(StandardCharsets.UTF_8));
        later();
        check();
        assertTrue(server.received("Upgrade_Result").get(1).contains("\"version\":\"4\",\"result\":0"));
        later();
        check();
        try (Cursor text = row("text_config")) {
            assertEquals("<a>2</a>", text.getString(0));
        }
        // The third report must show success with error type 0, with nothing carried over from the
        // failed run.
        assertTrue(server.received("Upgrade_Result").get(2).contains("\"version\":\"4\",\"result\":1,\"errorType\":0"));
    }

    @Test
    public void noNewVersionWritesNothingButKeepsTheServersCheckCycle() throws Exception {
        setWifi(true);
        // The app must store the second value as the check round and v2 as the strategy version,
        // even though there is nothing new to download.
        server.setCheckCycle(3600, 21600, "v2");
        check();
        assertEquals(1, server.received("Query_Update").size());
        assertEquals(0, rowCount());
        assertTrue(server.received("Download_Result").isEmpty());
        assertEquals("v2", PreferenceUtils.getStringPref(app, "check_cycle_strategy_version", null));
        assertEquals(21600, PreferenceUtils.getLongPref(app, "check_cycle_round"));
        // The rearmed check alarm carries query_mode server_auto.
        assertEquals("server_auto", shadowOf(alarm(FILTER_CHECK).operation).getSavedIntent().getStringExtra("query_mode"));
    }

    @Test
    public void alarmNeedsWifiOrAnOverdueFirstRightTime() throws Exception {
        // No Wi-Fi is set, so this check sends no query and arms the correct_time alarm instead.
        check();
        assertTrue(server.received("Query_Update").isEmpty());
        assertNotNull(alarm("com.valberen.romupdate.correct_time"));

        // A first_right_time 25 hours in the past lets the check go ahead without Wi-Fi.
        PreferenceUtils.setLongPref(app, "first_right_time", System.currentTimeMillis() - 25 * 3600_000L);
        check();
        assertEquals(1, server.received("Query_Update").size());
    }

    @Test
    public void expDevicesCheckOffWifi() throws Exception {
        PreferenceUtils.setLongPref(app, "first_right_time", System.currentTimeMillis());
        // The property is cleared in finally because system properties outlive the test and would
        // reach later tests.
        System.setProperty("com.oplus.romupdate.is_exp", "true");
        try {
            check();
        } finally {
            System.clearProperty("com.oplus.romupdate.is_exp");
        }
        assertEquals(1, server.received("Query_Update").size());
    }

    @Test
    public void unforcedChecksKeepTwentyMinutesApart() throws Exception {
        setWifi(true);
        check();
        // The second unforced check, sent right after the first, is skipped, so there is only one
        // query.
        check();
        assertEquals(1, server.received("Query_Update").size());
        later();
        check();
        assertEquals(2, server.received("Query_Update").size());
    }

    @Test
    public void offlineAlarmSchedulesTheNetworkJob() throws Exception {
        setOffline();
        check();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The offline check schedules job 20190919 and starts no service.
        assertNotNull(jobs.getPendingJob(20190919));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void postRomUpdateHoldsBackLargeDownloadsOffWifi() throws Exception {
        // 150 KiB of seeded random bytes, enough to count as large on the post-romupdate path
        // without Wi-Fi.
        byte[] large = new byte[150 * 1024];
        new Random(1).nextBytes(large);
        writeConfig("large_config", large);
        broadcast(new Intent("com.valberen.romupdate.post_romupdate"));
        assertEquals(1, server.received("Query_Update").size());
        assertTrue(server.received("Download_Result").isEmpty());
        assertEquals(0, rowCount());
    }

    @Test
    public void engineerOrderForcesACheckFiveSecondsLater() throws Exception {
        writeConfig("text_config", "<a/>".getBytes(StandardCharsets.UTF_8));
        broadcast(new Intent("com.oplus.engineermode.EngineerModeMain").putExtra("order", "*##*8110#"));
        // Four seconds after the order nothing has started; the fifth second releases the delayed
        // start, which runServices then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        runServices();
        assertEquals(1, rowCount());
    }

    @Test
    public void preRomResultIsUploadedAndDroppedAfterThreeFailedTries() throws Exception {
        setWifi(true);
        PreferenceUtils.setStringPref(app, "pref.prerom_update_result", "{\"result\":2}");
        check();
        assertEquals("{\"result\":2}", server.received("Upgrade_Result").get(0));
        assertNull(PreferenceUtils.getStringPref(app, "pref.prerom_update_result", null));

        PreferenceUtils.setStringPref(app, "pref.prerom_update_result", "{\"result\":2}");
        server.setFailing(true);
        // Each failed upload raises the try count by one, from 1 to 3.
        for (int i = 1; i <= 3; i++) {
            later();
            check();
            assertEquals(i, PreferenceUtils.getIntPref(app, "pref.prerom_flag_upload_times", 0));
        }
        later();
        check();
        // The fourth check, after three failed tries, drops the stored result.
        assertNull(PreferenceUtils.getStringPref(app, "pref.prerom_update_result", null));

        server.setFailing(false);
        PreferenceUtils.setStringPref(app, "pref.prerom_update_result", "{\"result\":1}");
        later();
        check();
        assertTrue(server.received("Upgrade_Result").contains("{\"result\":1}"));
        // A successful upload resets the try count to 0.
        assertEquals(0, PreferenceUtils.getIntPref(app, "pref.prerom_flag_upload_times", 0));
    }
}
