package com.valberen.romupdate.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.valberen.romupdate.UpdateApplication;

import crypto.DispatchRunnable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public final class TimeUtils {
    public final static int ZERO_VALUE;
    private final static SimpleDateFormat DATE_FORMAT;
    static {
        ZERO_VALUE = 0;
        // Formatting and parsing share this pattern. That lets calcBaseTriggerTime read the hour
        // at index 11-12 and the date at index 0-9 of a string made by formatEpoch.
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    /**
     * str must be "yyyy-MM-dd HH:mm:ss", and i is checks per day, valid from 2 to 24; otherwise
     * the fallback time is returned. The result is the epoch start of the next 24/i-hour period.
     * Example: i = 3 gives 8-hour periods, so at 14:xx the base hour is 14/8*8+8 = 16, meaning
     * 16:00 today. With i = 2 at 20:xx the base hour is 24, which is midnight of the next day.
     */
    private static long calcBaseTriggerTime(String str, int i) {
        long j;
        if (str != null && str.length() >= 11) {
            if (i < 2 || i > 24) {
                return getFallbackTriggerTime();
            }
            String substring = str.substring(11, 13);
            StringBuilder sb = new StringBuilder();
            sb.append("currentHourString is ");
            sb.append(substring);
            RusLogger.logDebugWithTag("TimeUtils", sb.toString());
            try {
                j = Integer.parseInt(substring);
            } catch (Exception e) {
                RusLogger.logDebugWithTag("TimeUtils", "get current hour error");
                e.printStackTrace();
                j = -1;
            }
            StringBuilder sb2 = new StringBuilder();
            sb2.append("currentHour is ");
            sb2.append(j);
            RusLogger.logDebugWithTag("TimeUtils", sb2.toString());
            if (j == -1) {
                return getFallbackTriggerTime();
            }
            // When i does not divide 24 the last period is short. For example, i = 5 gives 4-hour
            // periods, and at 22:xx the base hour is 24.
            int i2 = 24 / i;
            // Start hour of the next period of the day
            long j2 = j / i2 * i2 + i2;
            StringBuilder sb3 = new StringBuilder();
            sb3.append("baseHour is ");
            sb3.append(j2);
            RusLogger.logDebugWithTag("TimeUtils", sb3.toString());
            StringBuilder sb4 = new StringBuilder();
            sb4.append(str.substring(0, 10));
            sb4.append(" 00:00:00");
            String sb5 = sb4.toString();
            long j4 = -1;
            try {
                j4 = DATE_FORMAT.parse(sb5).getTime();
            } catch (Exception e2) {
                StringBuilder sb6 = new StringBuilder();
                sb6.append("change date to epoch error:");
                sb6.append(e2.getMessage());
                RusLogger.logDebugWithTag("TimeUtils", sb6.toString());
            }
            if (j4 == -1) {
                return getFallbackTriggerTime();
            }
            StringBuilder sb7 = new StringBuilder();
            sb7.append("baseDay is ");
            sb7.append(j4);
            sb7.append(", ");
            sb7.append(formatEpoch(DATE_FORMAT, j4));
            RusLogger.logDebugWithTag("TimeUtils", sb7.toString());
            j4 += j2 * DateUtils.HOUR_IN_MILLIS;
            StringBuilder sb8 = new StringBuilder();
            sb8.append("baseTime is ");
            sb8.append(j4);
            sb8.append(", ");
            sb8.append(formatEpoch(DATE_FORMAT, j4));
            RusLogger.logDebugWithTag("TimeUtils", sb8.toString());
            return j4;
        }
        return getFallbackTriggerTime();
    }

    /**
     * Adds a random delay of 0 to 30 minutes. RTC does not wake the device.
     * Cancelling the same action and request code first leaves only one pending feedback alarm.
     */
    public static void scheduleFeedbackAlarm(Context context) {
        long currentTimeMillis = System.currentTimeMillis() + ((long) (Math.random() * 1800000));
        StringBuilder sb = new StringBuilder();
        sb.append("the push feedback time  is ");
        sb.append(formatEpoch(DATE_FORMAT, currentTimeMillis));
        RusLogger.logDebugWithTag("TimeUtils", sb.toString());
        Intent intent = new Intent("com.oplus.romupdate.push_feedback_DEEP_SLEEP_WHITE_IN_MOBILE");
        intent.setPackage(context.getPackageName());
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(broadcast);
            alarmManager.set(AlarmManager.RTC, currentTimeMillis, broadcast);
        }
    }

    /**
     * A stored strategy version selects the server schedule. setAlarmByServerStrategy removes the
     * version when the round or offset is invalid, so later calls use the client schedule.
     */
    private static void setFilterCheckAlarm(Context context) {
        if (TextUtils.isEmpty(PreferenceUtils.getStringPref(context,"check_cycle_strategy_version", null))) {
            setAlarmByClientStrategy(context);
        } else {
            setAlarmByServerStrategy(context, false);
        }
    }

    public static void setFilterCheckAlarmAt(Context context, long j, String str) {
        Intent intent = new Intent("com.oplus.romupdate.broadcast.rom_update_filter_check");
        intent.setPackage(context.getPackageName());
        intent.putExtra("query_mode", str);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent take the new query_mode extra.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(broadcast);
            // The time is saved before the alarm is set. Both schedulers read it back to decide
            // whether to keep a pending alarm.
            PreferenceUtils.setLongPref(context, "pref.last_alarm_time", j);
            alarmManager.set(AlarmManager.RTC_WAKEUP, j, broadcast);
        }
    }

    /**
     * calcBaseTriggerTime rejects frequency 1 because it needs 2 to 24. Frequency 1, and any
     * out-of-range value mapped to it, therefore schedules 12 to 24 hours ahead. Otherwise the
     * alarm lands at a random point in the next period: with the default 2, at 10:00 the base is
     * 12:00 and the alarm falls between 12:00 and 24:00.
     */
    private static void setAlarmByClientStrategy(Context context) {
        StringBuilder sb;
        long j;
        RusLogger.logDebugWithTag("TimeUtils", "setRomUpdateFilterCheckAlarmByClientStrategy");
        long longPref = PreferenceUtils.getLongPref(context, "pref.last_alarm_time");
        long currentTimeMillis = System.currentTimeMillis();
        SimpleDateFormat dateFormat = DATE_FORMAT;
        String formatEpoch = formatEpoch(dateFormat, currentTimeMillis);
        int intPref = PreferenceUtils.getIntPref(context, "pref.update_frequency", 2);
        if (intPref < 1 || intPref > 24) {
            intPref = 1;
        }
        long baseTriggerTime = calcBaseTriggerTime(formatEpoch, intPref);
        int i = 24 / intPref;
        // the fallback time of frequency 1 is already random, so no period is added to it
        long random = intPref < 2 ? 0 : (long) (Math.random() * i * DateUtils.HOUR_IN_MILLIS);
        long j2 = baseTriggerTime + random;
        String formatEpoch2 = formatEpoch(dateFormat, System.currentTimeMillis());
        int intPref2 = PreferenceUtils.getIntPref(context, "pref.update_frequency", 2);
        if (intPref2 < 1 || intPref2 > 24) {
            intPref2 = 1;
        }
        // End of the next period; a pending alarm up to this time is kept
        long calcBaseTriggerTime = DateUtils.HOUR_IN_MILLIS * (24 / intPref2) + calcBaseTriggerTime(formatEpoch2, intPref2);
        // A stored alarm is kept only if it is still in the future and no later than the end of
        // the next period. Otherwise the newly computed time replaces it.
        if (longPref <= System.currentTimeMillis() || longPref > calcBaseTriggerTime) {
            sb = new StringBuilder();
            sb.append("the nextTriggerTime is ");
            sb.append(j2);
            sb.append(", ");
            j = j2;
        } else {
            long j3 = longPref;
            sb = new StringBuilder();
            sb.append("reset alarm based on lastSetTime, ");
            j = j3;
        }
        sb.append(formatEpoch(DATE_FORMAT, j));
        RusLogger.logDebugWithTag("TimeUtils", sb.toString());
        setFilterCheckAlarmAt(context, j, "client_auto");
    }

    /**
     * check_cycle_round and check_cycle_offset are seconds of the day: round is 1 to 86400 and
     * offset is 0 to round. Example: round 21600 with offset 3600 gives points 3600, 25200, 46800,
     * 68400 and 90000. At 08:00 (28800 s) the next point is 46800, a delay of 18000 s, or 5 hours.
     * The last point is always past every second of the day, so the valid branch always yields a
     * positive delay.
     */
    public static void setAlarmByServerStrategy(Context context, boolean z) {
        long j;
        RusLogger.logDebugWithTag("TimeUtils", "setRomUpdateFilterCheckAlarmByServerStrategy");
        long longPref = PreferenceUtils.getLongPref(context, "check_cycle_round");
        long longPref2 = PreferenceUtils.getLongPref(context, "check_cycle_offset");
        StringBuilder sb0 = new StringBuilder();
        sb0.append("checkCycleRound: ");
        sb0.append(longPref);
        sb0.append(", checkCycleOffset: ");
        sb0.append(longPref2);
        RusLogger.logDebugWithTag("TimeUtils", sb0.toString());
        long nextTriggerTime;
        if (longPref > 0 && longPref <= 86400 && longPref2 <= longPref && longPref2 >= 0) {
            // Check points in seconds of the day, plus the first one of the next day
            ArrayList<Long> arrayList = new ArrayList<Long>();
            for (long j1 = longPref2; j1 < 86400 && j1 >= 0; j1 += longPref) {
                arrayList.add(j1);
            }
            arrayList.add(longPref2 + 86400);
            Calendar instance = Calendar.getInstance();
            int i = instance.get(Calendar.HOUR_OF_DAY);
            int i2 = instance.get(Calendar.MINUTE);
            int i3 = instance.get(Calendar.SECOND);
            int i4 = i3 + (i * 60 * 60) + (i2 * 60);
            StringBuilder sb2 = new StringBuilder();
            sb2.append("hour: ");
            sb2.append(i);
            sb2.append(", minute: ");
            sb2.append(i2);
            sb2.append(", second: ");
            sb2.append(i3);
            sb2.append(", currentTime: ");
            sb2.append(i4);
            RusLogger.logDebugWithTag("TimeUtils", sb2.toString());
            long j2 = 0;
            for (Long longValue : arrayList) {
                long longValue2 = (long) i4;
                if (longValue2 < longValue.longValue()) {
                    j2 = (longValue.longValue() - longValue2) * 1000;
                    break;
                }
            }
            StringBuilder sb3 = new StringBuilder();
            sb3.append("TriggerTime: ");
            sb3.append(j2);
            RusLogger.logDebugWithTag("TimeUtils", sb3.toString());
            nextTriggerTime = System.currentTimeMillis() + j2;
        } else {
            // Removing the version makes later setFilterCheckAlarm calls use the client strategy.
            PreferenceUtils.removePrefEntry(context, "check_cycle_strategy_version");
            RusLogger.logError("TimeUtils","getServerCheckNextTriggerTime: round or offset have something wrong, return");
            nextTriggerTime = 0;
        }
        if (nextTriggerTime == 0) {
            RusLogger.logError("TimeUtils", "setRomUpdateFilterCheckAlarmByServerStrategy: trigger time is zero, use client strategy");
            setAlarmByClientStrategy(context);
            return;
        }
        long longPref3 = PreferenceUtils.getLongPref(context, "pref.last_alarm_time");
        StringBuilder sb = new StringBuilder();
        // When z is true the new time always wins. Otherwise a stored alarm within the next 24
        // hours is kept.
        if (z || longPref3 <= System.currentTimeMillis() || longPref3 - System.currentTimeMillis() > DateUtils.DAY_IN_MILLIS) {
            j = nextTriggerTime;
            sb.append("the nextTriggerTime is ");
            sb.append(j);
            sb.append(", ");
        } else {
            long j2 = longPref3;
            sb.append("reset alarm based on lastSetTime, ");
            j = j2;
        }
        sb.append(formatEpoch(DATE_FORMAT, j));
        RusLogger.logDebugWithTag("TimeUtils", sb.toString());
        setFilterCheckAlarmAt(context, j, "server_auto");
    }

    /**
     * Requires the application context to be an UpdateApplication; the cast throws otherwise.
     */
    public static void notifyApplication(Context context) {
        ((UpdateApplication) context.getApplicationContext()).scheduleKillSelf();
    }

    public static void initAlarms(Context context) {
        RusLogger.logDebugWithTag("TimeUtils", "in main, new Thread to do.");
        setFilterCheckAlarm(context);
    }

    /**
     * Returns null when formatting fails. A Long argument is accepted because DateFormat formats a
     * Number as epoch milliseconds.
     */
    private static String formatEpoch(SimpleDateFormat simpleDateFormat, long j) {
        String str = null;
        try {
            str = simpleDateFormat.format(Long.valueOf(j));
        } catch (Exception e) {
            RusLogger.logDebugWithTag("TimeUtils", "change epoch to date error");
            e.printStackTrace();
        }
        return str;
    }

    public static String formatTime(long epochMilli) {
        return formatEpoch(DATE_FORMAT, epochMilli);
    }

    /**
     * A random time 12 to 24 hours from now.
     */
    private static long getFallbackTriggerTime() {
        return System.currentTimeMillis() + ((long) (((Math.random() * 0.5d) + 0.5d) * DateUtils.DAY_IN_MILLIS));
    }

    /**
     * The trigger is measured from boot. For example, i = 1
     * gives 1800000 ms, which is 30 minutes after boot. A time that has already passed fires at
     * once.
     */
    public static void schedulePostRomUpdate(Context context, int i) {
        RusLogger.logDebugWithTag("TimeUtils", "post_rom update will be executed in 10 minutes");
        Intent intent = new Intent("com.valberen.romupdate.post_romupdate");
        intent.setPackage(context.getPackageName());
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(broadcast);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 600000 * ((long) i) + 1200000, broadcast);
        }
    }

    /**
     * On the main thread the work is moved to a new thread. On any other thread the alarm is set
     * directly.
     */
    public static void setAlarmsSafely(Context context) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            new Thread(new DispatchRunnable(context, 1)).start();
        } else {
            setFilterCheckAlarm(context);
        }
    }
}
