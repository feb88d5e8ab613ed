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
     * dateTime must be "yyyy-MM-dd HH:mm:ss", and checksPerDay is valid from 2 to 24; otherwise
     * the fallback time is returned. The result is the epoch start of the next 24/checksPerDay-hour
     * period. Example: 3 checks per day give 8-hour periods, so at 14:xx the base hour is
     * 14/8*8+8 = 16, meaning 16:00 today. With 2 at 20:xx the base hour is 24, which is midnight of
     * the next day.
     */
    private static long calcBaseTriggerTime(String dateTime, int checksPerDay) {
        long currentHour;
        if (dateTime != null && dateTime.length() >= 11) {
            if (checksPerDay < 2 || checksPerDay > 24) {
                return getFallbackTriggerTime();
            }
            String currentHourString = dateTime.substring(11, 13);
            RusLogger.logDebugWithTag("TimeUtils", "currentHourString is " + currentHourString);
            try {
                currentHour = Integer.parseInt(currentHourString);
            } catch (Exception e) {
                RusLogger.logDebugWithTag("TimeUtils", "get current hour error");
                e.printStackTrace();
                currentHour = -1;
            }
            RusLogger.logDebugWithTag("TimeUtils", "currentHour is " + currentHour);
            if (currentHour == -1) {
                return getFallbackTriggerTime();
            }
            // When checksPerDay does not divide 24 the last period is short. For example, 5 gives
            // 4-hour periods, and at 22:xx the base hour is 24.
            int periodHours = 24 / checksPerDay;
            // Start hour of the next period of the day
            long baseHour = currentHour / periodHours * periodHours + periodHours;
            RusLogger.logDebugWithTag("TimeUtils", "baseHour is " + baseHour);
            long baseTime = -1;
            try {
                baseTime = DATE_FORMAT.parse(dateTime.substring(0, 10) + " 00:00:00").getTime();
            } catch (Exception e) {
                RusLogger.logDebugWithTag("TimeUtils", "change date to epoch error:" + e.getMessage());
            }
            if (baseTime == -1) {
                return getFallbackTriggerTime();
            }
            RusLogger.logDebugWithTag("TimeUtils", "baseDay is " + baseTime + ", " + formatEpoch(DATE_FORMAT, baseTime));
            baseTime += baseHour * DateUtils.HOUR_IN_MILLIS;
            RusLogger.logDebugWithTag("TimeUtils", "baseTime is " + baseTime + ", " + formatEpoch(DATE_FORMAT, baseTime));
            return baseTime;
        }
        return getFallbackTriggerTime();
    }

    /**
     * Adds a random delay of 0 to 30 minutes. RTC does not wake the device.
     * Cancelling the same action and request code first leaves only one pending feedback alarm.
     */
    public static void scheduleFeedbackAlarm(Context context) {
        long feedbackTime = System.currentTimeMillis() + ((long) (Math.random() * 1800000));
        RusLogger.logDebugWithTag("TimeUtils", "the push feedback time  is " + formatEpoch(DATE_FORMAT, feedbackTime));
        Intent intent = new Intent("com.oplus.romupdate.push_feedback_DEEP_SLEEP_WHITE_IN_MOBILE");
        intent.setPackage(context.getPackageName());
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(broadcast);
            alarmManager.set(AlarmManager.RTC, feedbackTime, broadcast);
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

    public static void setFilterCheckAlarmAt(Context context, long triggerTime, String queryMode) {
        Intent intent = new Intent("com.oplus.romupdate.broadcast.rom_update_filter_check");
        intent.setPackage(context.getPackageName());
        intent.putExtra("query_mode", queryMode);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent take the new query_mode extra.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(broadcast);
            // The time is saved before the alarm is set. Both schedulers read it back to decide
            // whether to keep a pending alarm.
            PreferenceUtils.setLongPref(context, "pref.last_alarm_time", triggerTime);
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, broadcast);
        }
    }

    /**
     * calcBaseTriggerTime rejects frequency 1 because it needs 2 to 24. Frequency 1, and any
     * out-of-range value mapped to it, therefore schedules 12 to 24 hours ahead. Otherwise the
     * alarm lands at a random point in the next period: with the default 2, at 10:00 the base is
     * 12:00 and the alarm falls between 12:00 and 24:00.
     */
    private static void setAlarmByClientStrategy(Context context) {
        String message;
        long triggerTime;
        RusLogger.logDebugWithTag("TimeUtils", "setRomUpdateFilterCheckAlarmByClientStrategy");
        long lastAlarmTime = PreferenceUtils.getLongPref(context, "pref.last_alarm_time");
        String currentTime = formatEpoch(DATE_FORMAT, System.currentTimeMillis());
        int frequency = PreferenceUtils.getIntPref(context, "pref.update_frequency", 2);
        if (frequency < 1 || frequency > 24) {
            frequency = 1;
        }
        long baseTriggerTime = calcBaseTriggerTime(currentTime, frequency);
        int periodHours = 24 / frequency;
        // the fallback time of frequency 1 is already random, so no period is added to it
        long random = frequency < 2 ? 0 : (long) (Math.random() * periodHours * DateUtils.HOUR_IN_MILLIS);
        long nextTriggerTime = baseTriggerTime + random;
        String currentTime2 = formatEpoch(DATE_FORMAT, System.currentTimeMillis());
        int frequency2 = PreferenceUtils.getIntPref(context, "pref.update_frequency", 2);
        if (frequency2 < 1 || frequency2 > 24) {
            frequency2 = 1;
        }
        // End of the next period; a pending alarm up to this time is kept
        long nextPeriodEnd = DateUtils.HOUR_IN_MILLIS * (24 / frequency2) + calcBaseTriggerTime(currentTime2, frequency2);
        // A stored alarm is kept only if it is still in the future and no later than the end of
        // the next period. Otherwise the newly computed time replaces it.
        if (lastAlarmTime <= System.currentTimeMillis() || lastAlarmTime > nextPeriodEnd) {
            message = "the nextTriggerTime is " + nextTriggerTime + ", ";
            triggerTime = nextTriggerTime;
        } else {
            message = "reset alarm based on lastSetTime, ";
            triggerTime = lastAlarmTime;
        }
        RusLogger.logDebugWithTag("TimeUtils", message + formatEpoch(DATE_FORMAT, triggerTime));
        setFilterCheckAlarmAt(context, triggerTime, "client_auto");
    }

    /**
     * check_cycle_round and check_cycle_offset are seconds of the day: round is 1 to 86400 and
     * offset is 0 to round. Example: round 21600 with offset 3600 gives points 3600, 25200, 46800,
     * 68400 and 90000. At 08:00 (28800 s) the next point is 46800, a delay of 18000 s, or 5 hours.
     * The last point is always past every second of the day, so the valid branch always yields a
     * positive delay.
     */
    public static void setAlarmByServerStrategy(Context context, boolean force) {
        long triggerTime;
        RusLogger.logDebugWithTag("TimeUtils", "setRomUpdateFilterCheckAlarmByServerStrategy");
        long checkCycleRound = PreferenceUtils.getLongPref(context, "check_cycle_round");
        long checkCycleOffset = PreferenceUtils.getLongPref(context, "check_cycle_offset");
        RusLogger.logDebugWithTag("TimeUtils", "checkCycleRound: " + checkCycleRound + ", checkCycleOffset: " + checkCycleOffset);
        long nextTriggerTime;
        if (checkCycleRound > 0 && checkCycleRound <= 86400 && checkCycleOffset <= checkCycleRound && checkCycleOffset >= 0) {
            // Check points in seconds of the day, plus the first one of the next day
            ArrayList<Long> checkPoints = new ArrayList<Long>();
            for (long point = checkCycleOffset; point < 86400 && point >= 0; point += checkCycleRound) {
                checkPoints.add(point);
            }
            checkPoints.add(checkCycleOffset + 86400);
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            int currentTime = second + (hour * 60 * 60) + (minute * 60);
            RusLogger.logDebugWithTag("TimeUtils", "hour: " + hour + ", minute: " + minute + ", second: " + second
                    + ", currentTime: " + currentTime);
            long delay = 0;
            for (long point : checkPoints) {
                if (currentTime < point) {
                    delay = (point - currentTime) * 1000;
                    break;
                }
            }
            RusLogger.logDebugWithTag("TimeUtils", "TriggerTime: " + delay);
            nextTriggerTime = System.currentTimeMillis() + delay;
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
        long lastAlarmTime = PreferenceUtils.getLongPref(context, "pref.last_alarm_time");
        String message;
        // When force is true the new time always wins. Otherwise a stored alarm within the next 24
        // hours is kept.
        if (force || lastAlarmTime <= System.currentTimeMillis() || lastAlarmTime - System.currentTimeMillis() > DateUtils.DAY_IN_MILLIS) {
            triggerTime = nextTriggerTime;
            message = "the nextTriggerTime is " + triggerTime + ", ";
        } else {
            message = "reset alarm based on lastSetTime, ";
            triggerTime = lastAlarmTime;
        }
        RusLogger.logDebugWithTag("TimeUtils", message + formatEpoch(DATE_FORMAT, triggerTime));
        setFilterCheckAlarmAt(context, triggerTime, "server_auto");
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
    private static String formatEpoch(SimpleDateFormat dateFormat, long epochMilli) {
        String formatted = null;
        try {
            formatted = dateFormat.format(epochMilli);
        } catch (Exception e) {
            RusLogger.logDebugWithTag("TimeUtils", "change epoch to date error");
            e.printStackTrace();
        }
        return formatted;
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
     * The trigger is measured from boot. For example, times = 1 gives 1800000 ms, which is 30
     * minutes after boot. A time that has already passed fires at once.
     */
    public static void schedulePostRomUpdate(Context context, int times) {
        RusLogger.logDebugWithTag("TimeUtils", "post_rom update will be executed in 10 minutes");
        Intent intent = new Intent("com.valberen.romupdate.post_romupdate");
        intent.setPackage(context.getPackageName());
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(broadcast);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 600000 * ((long) times) + 1200000, broadcast);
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
