/*
 * Checks how the app reacts to system-driven events: the connectivity job, the job-check
 * broadcast, time changes that record the first right time, and the log switch setting. Each test
 * drives the component through Robolectric and reads preferences, sent broadcasts, log output or
 * requests to the fake server. Settings and system properties set in one step stay in force for
 * the later steps of the same test.
 */
package com.valberen.romupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import com.valberen.romupdate.service.ConnectivityJobService;
import com.valberen.romupdate.utils.PreferenceUtils;
import com.valberen.romupdate.utils.RusLogger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

public class SystemEventsTest extends AppHost {
    /**
     * The broadcast the connectivity job sends when it asks for a check. runJob looks for it.
     */
    private static final String JOB_CHECK = "com.valberen.romupdate.job_check";

    /** The job scheduler runs the app's job. */
    private boolean runJob(int jobId) {
        // Clears earlier broadcasts so that only this run's broadcasts are examined. Whether or
        // not a check is sent, the job must report itself finished.
        shadowOf(app).clearBroadcastIntents();
        ConnectivityJobService service = Robolectric.setupService(ConnectivityJobService.class);
        service.onStartJob(new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null));
        assertTrue(shadowOf(service).getIsJobFinished());
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (JOB_CHECK.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void connectivityJobAsksForACheckUnlessInDeepSleep() {
        // Job ID 20190919 sends a check, and job ID 1 does not.
        assertTrue(runJob(20190919));
        assertFalse(runJob(1));
        // With the deep-sleep restore property set one second in the past, the job sends no check.
        ShadowSystemProperties.override("sys.deepsleep.restore.network", String.valueOf(SystemClock.elapsedRealtime() - 1000));
        assertFalse(runJob(20190919));
        ShadowSystemProperties.override("sys.deepsleep.restore.network", "0");
        // After the property is reset to "0", the deep-sleep status setting of 1 still blocks the
        // check.
        Settings.System.putInt(app.getContentResolver(), "oplus_deep_sleep_status", 1);
        assertFalse(runJob(20190919));
    }

    @Test
    public void jobCheckRunsAnUnforcedCheckOncePerDay() throws Exception {
        setWifi(true);
        broadcast(new Intent(JOB_CHECK));
        // The first job check with Wi-Fi on sends one Query_Update.
        assertEquals(1, server.received("Query_Update").size());
        // Clearing this task-time preference does not let a second check through on the same day.
        PreferenceUtils.setLongPref(app, "pref.rom_update_filter_task_time", 0);
        broadcast(new Intent(JOB_CHECK));
        assertEquals(1, server.received("Query_Update").size());
    }

    @Test
    public void firstRightTimeNeedsAutomaticTimeAndANetwork() throws Exception {
        // With automatic time off, a time change records nothing, and first_right_time keeps its 0
        // default.
        Settings.Global.putString(app.getContentResolver(), "auto_time", "0");
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(0, PreferenceUtils.getLongPref(app, "first_right_time"));
        Settings.Global.putString(app.getContentResolver(), "auto_time", "1");
        // With automatic time on but no network, the correct_time broadcast also records nothing.
        // A time is stored only once Wi-Fi is up.
        setOffline();
        broadcast(new Intent("com.valberen.romupdate.correct_time"));
        assertEquals(0, PreferenceUtils.getLongPref(app, "first_right_time"));
        setWifi(true);
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertTrue(PreferenceUtils.getLongPref(app, "first_right_time") > 0);
    }

    @Test
    public void logSwitchTurnsTheLogOnAndOff() {
        for (String value : new String[] {"1", "0"}) {
            Settings.System.putString(app.getContentResolver(), "log_switch_type", value);
            // The change notice makes the app re-read the setting. The log is then cleared and
            // probed, and output under the RUSApplication tag appears only for "1".
            app.getContentResolver().notifyChange(Settings.System.getUriFor("log_switch_type"), null);
            ShadowLog.clear();
            RusLogger.logDebug("probe");
            assertEquals("1".equals(value), !ShadowLog.getLogsForTag("RUSApplication").isEmpty());
        }
    }
}
