/*
 * Decides, from each broadcast it receives, whether to start UpdateService, arm an alarm or
 * schedule a connectivity job. onReceive stores the context, then branches on the action:
 * filter-check alarms, pre/post romupdate actions, job checks, an engineer-mode order, time
 * changes, the correct-time alarm, push feedback and boot completed. Non-forced update starts need
 * the oplus_cta_update_service setting at 0 or 1 (or absent), a connected network, and either
 * Wi-Fi, a first-correct-time stamp older than a day, or the isExp feature. On boot after a
 * successful OTA of type 1 or 3, stored records are reset and upgrade work is scheduled five
 * minutes later.
 */
package com.valberen.romupdate.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.OplusPackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.oplus.ota.OplusSystemUpdateInfo;
import com.valberen.romupdate.service.ConnectivityJobService;
import com.valberen.romupdate.service.UpdateService;
import com.valberen.romupdate.utils.AppFeatureCache;
import com.valberen.romupdate.utils.DeviceInfoUtils;
import com.valberen.romupdate.utils.PatchUtils;
import com.valberen.romupdate.utils.PreferenceUtils;
import com.valberen.romupdate.utils.PushUtils;
import com.valberen.romupdate.utils.RomUpdateUtils;
import com.valberen.romupdate.utils.RusLogger;
import com.valberen.romupdate.utils.TimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import provider.UpdateListTable;

public class UpdateReceiver extends BroadcastReceiver {
    /**
     * Overwritten at the start of every onReceive call; the handler, the helpers and the
     * background threads all read it, so none of them may run before onReceive has set it.
     */
    private Context context;
    /**
     * Message 101 is posted 5000 ms after the engineer-mode order and runs a forced check with
     * query mode ENGINEER, which skips the day-interval and Wi-Fi gates and only needs a connected
     * network.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            if (message.what == 101) {
                UpdateReceiver receiver = UpdateReceiver.this;
                receiver.checkAndUpdate(receiver.context, true, "ENGINEER");
            }
        }
    };

    // Returns true once more than a day has passed since the first correct time; otherwise arms a re-check alarm.
    private boolean isCorrectTimeOverdue() {
        // A value of 0 is treated as no stamp yet, so the alarm branch below runs.
        long firstRightTime = PreferenceUtils.getLongPref(context, "first_right_time");
        // A stored stamp means the first correct time is known.
        if (firstRightTime != 0L) {
            // Example: stamp at 10:00 on one day, now 10:01 the next day gives 86,460,000 ms,
            // above 86,400,000, so true; at 09:59 the next day it is false.
            return System.currentTimeMillis() - firstRightTime > DateUtils.DAY_IN_MILLIS;
        }
        RusLogger.logInfo("UpdateReceiver", "set correct time alarm");
        Context alarmContext = context;
        // onReceive handles this action with recordFirstRightTime("alarm"), so the alarm retries
        // storing the stamp two minutes later; setPackage keeps the broadcast inside this app.
        Intent intent = new Intent("com.valberen.romupdate.correct_time");
        intent.setPackage(alarmContext.getPackageName());
        // Cancel then set, with the same action and request code, keeps one pending alarm. It is re-armed 120000 ms (2 min) ahead on every call while no
        // stamp exists.
        PendingIntent broadcast = PendingIntent.getBroadcast(alarmContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager systemService = (AlarmManager) alarmContext.getSystemService(Context.ALARM_SERVICE);
        systemService.cancel(broadcast);
        systemService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 120000L, broadcast);
        return false;
    }

    /**
     * Clears the update_list table and arms the pre-romupdate alarm when the recorded product name
     * or OS version differs from the device. Empty records are seeded first.
     */
    private void resetRecordsOnVersionChange(Context context) {
        // Seeding with the current values on a first run makes the comparisons below match, so no
        // clear happens then unless the cross-upgrade property is 1.
        if (TextUtils.isEmpty(PreferenceUtils.getStringPref(context, "last_record_os_version", ""))) {
            PreferenceUtils.setStringPref(context, "last_record_os_version", DeviceInfoUtils.getOsVersion(context));
        }
        if (TextUtils.isEmpty(PreferenceUtils.getStringPref(context, "last_record_product_name", ""))) {
            PreferenceUtils.setStringPref(context, "last_record_product_name", DeviceInfoUtils.getProductName());
        }
        String lastProductName = PreferenceUtils.getStringPref(context, "last_record_product_name", "");
        String currentProductName = DeviceInfoUtils.getProductName();
        // A product name change clears the whole update_list table, stores the new name and arms
        // the pre-romupdate alarm; the OS version check below still runs afterwards.
        if (TextUtils.isEmpty(lastProductName) || !lastProductName.equals(currentProductName)) {
            context.getContentResolver().delete(UpdateListTable.CONTENT_URI, null, null);
            PreferenceUtils.setStringPref(context, "last_record_product_name", currentProductName);
            schedulePreRomUpdate();
        }
        String lastOsVersion = PreferenceUtils.getStringPref(context, "last_record_os_version", "");
        String currentOsVersion = DeviceInfoUtils.getOsVersion(context);
        try {
            RusLogger.logDebugWithTag("UpdateReceiver", "OSVersion:" + currentOsVersion + " and recordOSVersion:" + lastOsVersion);
            // An unchanged OS version returns early, except when sys.oplus.cross.upgrade reads
            // "1"; a failed property read counts as "0".
            if (lastOsVersion.equals(currentOsVersion)) {
                boolean equals;
                try {
                    equals = PatchUtils.getProperty("sys.oplus.cross.upgrade", "0").equals("1");
                } catch (Exception e) {
                    e.printStackTrace();
                    equals = false;
                }
                if (!equals) {
                    return;
                }
            }
            RusLogger.logDebugWithTag("UpdateReceiver", "clear db");
            context.getContentResolver().delete(UpdateListTable.CONTENT_URI, null, null);
            PreferenceUtils.setStringPref(context, "last_record_os_version", currentOsVersion);
            schedulePreRomUpdate();
        } catch (Exception e) {
            RusLogger.logDebugWithTag("UpdateReceiver", "error occurs when rus database configuration");
        }
    }

    /**
     * Stores the first correct time only once: auto_time must be "1", no stamp may exist yet, and
     * some network must be connected; an existing stamp is never overwritten here, and type is
     * used only in the log.
     */
    private void recordFirstRightTime(String type) {
        String autoTime = Settings.Global.getString(context.getContentResolver(), "auto_time");
        boolean autoTimeEnabled;
        if (autoTime != null && autoTime.equals("1")) {
            autoTimeEnabled = true;
        } else {
            autoTimeEnabled = false;
        }
        long firstRightTime = PreferenceUtils.getLongPref(context, "first_right_time");
        RusLogger.logInfo("UpdateReceiver", "autoTimeEnabled=" + autoTimeEnabled + ", firstRightTime=" + firstRightTime + ", type=" + type);
        if (autoTimeEnabled && firstRightTime == 0L && isNetworkConnected()) {
            PreferenceUtils.setLongPref(context, "first_right_time", System.currentTimeMillis());
            RusLogger.logInfo("UpdateReceiver", "setFirstRightTime " + System.currentTimeMillis());
        }
    }

    /**
     * With force true only a connected network is needed; otherwise the last filter-check time
     * must be over a day old and the CTA, network and Wi-Fi/time gates must pass.
     */
    private void checkAndUpdate(Context context, boolean force, String queryMode) {
        if (!force) {
            long currentTimeMillis = System.currentTimeMillis();
            // With no stored value the 1980 default applies, so the elapsed time is far over a day
            // and the check goes ahead.
            String filterCheckTime = PreferenceUtils.getStringPref(this.context, "pref.rom_update_filter_check_time_v3", "1980-01-01 00:00:00");
            boolean isEmpty = TextUtils.isEmpty(filterCheckTime);
            long lastCheckTime = 0L;
            if (!isEmpty) {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                try {
                    // On a parse failure lastCheckTime stays 0, so the difference is the whole
                    // epoch time and the check is treated as overdue.
                    lastCheckTime = format.parse(filterCheckTime).getTime();
                } catch (Exception e) {
                    RusLogger.logError("PreUtils", new StringBuilder("reFormatTime: ").append(e.getMessage()).toString());
                }
            }
            // Math.abs makes a stored time more than a day in the future, as after the clock is
            // set back, also count as overdue.
            long abs = Math.abs(currentTimeMillis - lastCheckTime);
            // Stays 1 when the setting is 0, 1 or missing; any other value clears it and blocks
            // the update.
            int ctaEnabled = 1;
            String message;
            // Only check again when more than a day has passed since the last filter check.
            if (abs > DateUtils.DAY_IN_MILLIS) {
                try {
                    int ctaValue = Settings.System.getInt(context.getContentResolver(), "oplus_cta_update_service");
                    if (ctaValue != 1 && ctaValue != 0) {
                        ctaEnabled = 0;
                    }
                } catch (Settings.SettingNotFoundException e) {}
                if (ctaEnabled != 0 && isNetworkConnected()) {
                    RusLogger.logInfo("UpdateReceiver", "now to update");
                    // isCorrectTimeOverdue is called only when Wi-Fi is down, and it arms the
                    // two-minute correct-time alarm when no stamp exists.
                    if (isWifiConnected(this.context) || isCorrectTimeOverdue() || AppFeatureCache.getInstance(this.context).isExp()) {
                        startUpdateWithForce(force, queryMode);
                        return;
                    }
                    message = "in oneday not wifi";
                    RusLogger.logInfo("UpdateReceiver", message);
                    return;
                }
            }
            // Reached when less than a day has passed, the CTA setting blocks, or there is no
            // network; the job is scheduled only in the no-network case.
            if (!isNetworkConnected()) {
                RusLogger.logDebugWithTag("UpdateReceiver", "network and time condition mismatch, set job to check nexttime");
                scheduleNetworkJob();
            }
            message = "today can update false!";
            RusLogger.logInfo("UpdateReceiver", message);
            return;
        }
        // The forced path returns silently when offline and schedules no job.
        if (!isNetworkConnected()) {
            return;
        }
        startUpdateWithForce(force, queryMode);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.context = context;
        TimeUtils.notifyApplication(context);
        String action = intent.getAction();
        RusLogger.logInfo("UpdateReceiver", "action = " + action);
        if (action == null) {
            return;
        }
        // ctaEnabled stays 1 for every non-filter-check action, which the boot branch below relies
        // on.
        boolean filterCheck = "com.oplus.romupdate.broadcast.rom_update_filter_check".equals(action);
        int ctaEnabled = 1;
        if (filterCheck) {
            // An alarm set by push runs one forced check with query mode "push", then clears the
            // flag so the next filter-check alarm takes the normal path.
            if (PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext())
                    .getBoolean("pref.filter_check_alarm_set_by_push", false)) {
                checkAndUpdate(this.context, true, "push");
                PreferenceUtils.setFilterCheckAlarmSetByPush(this.context, false);
            } else {
                // Unlike the non-forced checkAndUpdate path, this skips the day-interval check and
                // schedules the network job whenever the CTA setting blocks or no network is
                // connected; query_mode may be absent and is passed on as read.
                String queryMode = intent.getStringExtra("query_mode");
                RusLogger.logDebugWithTag("UpdateReceiver", new StringBuilder("isNetworkEnable=").append(isNetworkConnected()).toString());
                Context receiverContext = this.context;
                try {
                    // Same rule as in checkAndUpdate: only a value other than 0 or 1 clears ctaEnabled.
                    int ctaValue = Settings.System.getInt(receiverContext.getContentResolver(), "oplus_cta_update_service");
                    if (ctaValue != 1 && ctaValue != 0) {
                        ctaEnabled = 0;
                    }
                } catch (Settings.SettingNotFoundException e) {}
                if (ctaEnabled != 0 && isNetworkConnected()) {
                    if (isWifiConnected(this.context) || isCorrectTimeOverdue() || AppFeatureCache.getInstance(this.context).isExp()) {
                        startUpdateWithForce(false, queryMode);
                    } else {
                        RusLogger.logInfo("UpdateReceiver", "alarmUpdate mobile network in one day, do not update");
                    }
                } else {
                    scheduleNetworkJob();
                }
            }
        } else {
            // The pre-romupdate action starts the service whatever the network state; a
            // post-romupdate action while offline falls through to the final return without
            // touching alarms.
            if ("com.oplus.romupdate.pre_romupdate".equals(action)) {
                startUpdateService("com.valberen.romupdate.pre_romupdate");
                return;
            }
            if ("com.valberen.romupdate.post_romupdate".equals(action) && isNetworkConnected()) {
                startUpdateService("com.valberen.romupdate.post_romupdate");
                return;
            }
            // The push feedback is sent on its own thread so the receiver does not wait on it, and
            // a non-forced "client_auto" check runs alongside it.
            if ("com.valberen.romupdate.job_check".equals(action)) {
                new Thread() {
                    @Override
                    public final void run() {
                        PushUtils.sendPushArriveFeedback(UpdateReceiver.this.context);
                    }
                }.start();
                checkAndUpdate(context, false, "client_auto");
                return;
            }
            // Each action in this block returns before the final setAlarmsSafely; only TIME_SET
            // re-arms alarms itself.
            if (!"android.intent.action.BOOT_COMPLETED".equals(action)) {
                if ("com.oplus.engineermode.EngineerModeMain".equals(action)) {
                    String order;
                    try {
                        // Any exception reading the extra leaves order empty, so no engineer
                        // action is taken.
                        order = intent.getStringExtra("order");
                    } catch (Exception e) {
                        e.printStackTrace();
                        order = "";
                    }
                    // Engineer-mode code triggers a forced update after a short delay.
                    if ("*##*8110#".equals(order)) {
                        RusLogger.logInfo("UpdateReceiver", "order:*##*8110#");
                        Handler engineerHandler = handler;
                        engineerHandler.sendMessageDelayed(engineerHandler.obtainMessage(101), 5000L);
                    }
                    return;
                }
                if ("android.intent.action.TIME_SET".equals(action)) {
                    recordFirstRightTime("time-change");
                    TimeUtils.setAlarmsSafely(this.context);
                    return;
                }
                if ("com.valberen.romupdate.correct_time".equals(action)) {
                    recordFirstRightTime("alarm");
                    return;
                }
                // Push feedback for this action is sent only while some network is connected;
                // otherwise the broadcast is ignored.
                if ("com.oplus.romupdate.push_feedback_DEEP_SLEEP_WHITE_IN_MOBILE".equals(action) && isNetworkConnected()) {
                    new Thread() {
                        @Override
                        public final void run() {
                            PushUtils.sendPushArriveFeedback(UpdateReceiver.this.context);
                        }
                    }.start();
                }
                return;
            }
            // Boot completed: after a successful OTA, reset records and schedule the upgrade work.
            try {
                // Any exception here, such as a missing update info object, is printed and the
                // boot work below still runs.
                OplusSystemUpdateInfo systemUpdateInfo = OplusPackageManager.getOplusPackageManager(this.context)
                        .getSystemUpdateInfo();
                // ctaEnabled is still 1 here because the filter-check branch was not taken. Only update
                // types 1 and 3 with a successful update count.
                int updateTypeValid = systemUpdateInfo.getUpdateType() != 1 && systemUpdateInfo.getUpdateType() != 3 ? 0 : ctaEnabled;
                boolean updateSucc = systemUpdateInfo.isUpdateSucc();
                if (updateTypeValid != 0 && updateSucc) {
                    RusLogger.logInfo("UpdateReceiver", "ota sucess!");
                    resetRecordsOnVersionChange(context);
                    scheduleOtaUpgradeAlarm(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs on a background thread on every boot: an empty database arms the pre-romupdate
            // alarm, then the records check runs. After a successful OTA this is the second call,
            // which finds the stored values already current and clears again only when the
            // cross-upgrade property is 1.
            new Thread() {
                @Override
                public final void run() {
                    if (RomUpdateUtils.isDatabaseEmpty(context)) {
                        UpdateReceiver.this.schedulePreRomUpdate();
                    }
                    UpdateReceiver.this.resetRecordsOnVersionChange(context);
                }
            }.start();
        }
        // Reached only by the filter-check branch and the boot branch; every other action has
        // already returned.
        TimeUtils.setAlarmsSafely(this.context);
    }

    /**
     * Counts any connected network, mobile included; a null manager or network array gives false
     * and a "no network" log.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager systemService = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (systemService != null) {
            NetworkInfo[] allNetworkInfo = systemService.getAllNetworkInfo();
            if (allNetworkInfo != null) {
                for (int i = 0; i < allNetworkInfo.length; i++) {
                    if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        RusLogger.logDebugWithTag("UpdateReceiver", "no network");
        return false;
    }

    /**
     * Looks only at the Wi-Fi network, so a device on mobile data alone gives false here even when
     * isNetworkConnected is true.
     */
    private boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnected();
    }

    // Schedules a job that runs once an unmetered network is available.
    private void scheduleNetworkJob() {
        JobScheduler systemService = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The fixed job id means each call replaces any pending job with that id, so at most one
        // connectivity job is queued.
        JobInfo.Builder builder = new JobInfo.Builder(20190919,
                new ComponentName(context.getPackageName(), ConnectivityJobService.class.getName()));
        // The job waits for any network, metered or not.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        systemService.schedule(builder.build());
    }

    /**
     * Static because it uses only the passed context, not the field.
     */
    private static void scheduleOtaUpgradeAlarm(Context context) {
        RusLogger.logDebugWithTag("UpdateReceiver", "setOtaUpgradeWorkAlarm");
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction("oplus.intent.action.RUS_OTA_UPGRADE_WORK");
        // This uses request code 1. Cancel then set keeps one alarm, 300000 ms (5 min) from now.
        PendingIntent service = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager systemService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (systemService != null) {
            systemService.cancel(service);
            systemService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000L, service);
            RusLogger.logDebugWithTag("UpdateReceiver", "setOtaUpgradeWorkAlarm: set 5min alarm");
        }
    }

    /**
     * Request code 0 matches the correct-time alarm, but the different action keeps the two
     * pending intents separate.
     */
    private void schedulePreRomUpdate() {
        Context alarmContext = context;
        RusLogger.logDebugWithTag("TimeUtils", "pre_rom update will be executed in 10 minutes");
        Intent intent = new Intent("com.oplus.romupdate.pre_romupdate");
        intent.setPackage(alarmContext.getPackageName());
        PendingIntent broadcast = PendingIntent.getBroadcast(alarmContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager systemService = (AlarmManager) alarmContext.getSystemService(Context.ALARM_SERVICE);
        if (systemService != null) {
            systemService.cancel(broadcast);
            // 600000 is counted from boot, not from now. The alarm fires ten minutes after boot,
            // or at once if that point has passed. Cancelling first keeps a single pending alarm.
            systemService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 600000L, broadcast);
        }
    }

    /**
     * Sends UpdateService an intent that carries only an action and no extras, in contrast to
     * startUpdateWithForce.
     */
    private void startUpdateService(String action) {
        RomUpdateUtils.addBackgroundRestriction(context);
        Intent intent = new Intent(action);
        intent.setClass(context, UpdateService.class);
        context.startService(intent);
    }

    /**
     * The intent has no action; UpdateService gets the force flag and query mode as the extras
     * force_update and query_mode.
     */
    private void startUpdateWithForce(boolean force, String queryMode) {
        RomUpdateUtils.addBackgroundRestriction(context);
        Intent intent = new Intent();
        intent.putExtra("force_update", force);
        intent.putExtra("query_mode", queryMode);
        intent.setClass(context, UpdateService.class);
        context.startService(intent);
    }
}
