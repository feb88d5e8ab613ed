/*
 * Decides, each time the scheduler runs this job, whether a connectivity change came from a deep
 * sleep restore; if not, it sends a check broadcast to a separate package under a permission. A
 * change counts as a restore when a restore timestamp was taken less than five minutes ago in
 * elapsed realtime, or when a system setting reads 1. The work runs synchronously inside
 * onStartJob, which finishes the job itself. The shared mService reference is set in onCreate and
 * cleared in onDestroy.
 */
package com.valberen.romupdate.service;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import com.valberen.romupdate.utils.PatchUtils;
import com.valberen.romupdate.utils.RusLogger;

public class ConnectivityJobService extends JobService {
    private static final String TAG = "ConnectivityJobService";

    private JobParameters mJobParameters = null;
    /**
     * Holds this instance only between onCreate and onDestroy; onStartJob reads the content
     * resolver and sends the broadcast through it.
     */
    private ConnectivityJobService mService = null;

    @Override
    public final void onCreate() {
        RusLogger.logDebugWithTag(TAG, "onCreate");
        super.onCreate();
        mService = this;
    }

    @Override
    public final void onDestroy() {
        RusLogger.logDebugWithTag(TAG, "onDestroy");
        super.onDestroy();
        mService = null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        RusLogger.logDebugWithTag(TAG, "onStartCommand");
        return Service.START_NOT_STICKY;
    }

    @Override
    public final boolean onStartJob(JobParameters jobParameters) {
        RusLogger.logDebugWithTag(TAG, "onStartJob");
        mJobParameters = jobParameters;
        String text = "jobId is wrong!";
        // Any other job id skips every check and only logs the default text.
        if (20190919 == jobParameters.getJobId()) {
            long deepSleepRestoreTime = 0;
            try {
                deepSleepRestoreTime = PatchUtils.getDeepSleepRestoreTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            RusLogger.logDebugWithTag(TAG, "deepSleepRestoreTime: " + deepSleepRestoreTime + ", and current time: " + SystemClock.elapsedRealtime());
            // 0 means no restore time was read, including when the read threw. Example: restore at
            // 1,000,000 ms and now 1,200,000 ms gives 200,000 < 300,000, so this counts as a
            // restore.
            boolean deepSleepRestore = (deepSleepRestoreTime != 0 && (SystemClock.elapsedRealtime() - deepSleepRestoreTime) < 300000);
            if (deepSleepRestore) {
                text = "connectivity change because of deep sleep restore";
            } else {
                int deepSleepStatus = 0;
                try {
                    // A missing setting leaves the status at 0, which falls through to the
                    // broadcast.
                    deepSleepStatus = Settings.System.getInt(mService.getContentResolver(), "oplus_deep_sleep_status");
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                RusLogger.logDebugWithTag(TAG, "isInDeepSleepMode: " + deepSleepStatus);
                if (deepSleepStatus == 1) {
                    text = "connectivity change because of deep sleep restore";
                } else {
                    Intent intent = new Intent("com.valberen.romupdate.job_check");
                    intent.setPackage("com.oplus.romupdate");
                    mService.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
                    // Null suppresses the log below, since the broadcast path has nothing to
                    // report.
                    text = null;
                }
            }
        }

        if (text != null) {
            RusLogger.logDebugWithTag(TAG, text);
        }
        // The job is finished before returning true, so nothing runs in the background, and false
        // asks for no reschedule.
        jobFinished(mJobParameters, false);
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters jobParameters) {
        RusLogger.logDebugWithTag(TAG, "onStopJob");
        // Returning true asks the scheduler to reschedule the job if it is stopped early.
        return true;
    }
}
