package com.valberen.romupdate.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * All accessors go through the default shared preferences of the application context, so any
 * Context reaches the same store. Writes use apply(): the in-memory value changes at once and the
 * disk write happens later.
 */
public final class PreferenceUtils {
    public static int getIntPref(Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt(key, defaultValue);
    }

    /**
     * A missing key reads as 0. The schedulers compare this value with the current time, so 0
     * counts as no recorded alarm.
     */
    public static long getLongPref(Context context, String str) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getLong(str, 0);
    }

    public static String getStringPref(Context context, String str, String str2) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(str, str2);
    }

    private static void removePref(Context context, String str) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().remove(str).apply();
    }

    public static void removePrefEntry(Context context, String str) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().remove(str).apply();
    }

    /**
     * Stores the same instant twice. One copy is a "yyyy-MM-dd HH:mm:ss" string in the device time
     * zone with US digits; the other is the raw epoch milliseconds.
     */
    public static void saveFilterCheckTime(Context context, long j) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(j);
        setStringPref(context, "pref.rom_update_filter_check_time_v3", simpleDateFormat.format(instance.getTime()));
        setLongPref(context, "pref.rom_update_filter_check_time_long", j);
    }

    public static void setIntPref(Context context, String str, int i) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putInt(str, i).apply();
    }

    public static void setFilterCheckAlarmSetByPush(Context context, boolean z) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putBoolean("pref.filter_check_alarm_set_by_push", z).apply();
    }

    public static void setLongPref(Context context, String str, long j) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putLong(str, j).apply();
    }

    public static void setStringPref(Context context, String str, String str2) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString(str, str2).apply();
    }

    public static void clearPref(Context context, String key) {
        removePref(context, key);
    }

    public static void clearPreRomUpdateResult(Context context) {
        removePref(context, "pref.prerom_update_result");
        removePref(context, "pref.prerom_flag_upload_times");
    }

    public static void clearPushArriveRecord(Context context) {
        removePref(context, "pref.push_arrive_record");
    }

    public static void clearFeedbackResultTime(Context context) {
        removePref(context, "pref.feedback_result_time");
    }

    /**
     * Stored under "wait_times", without the "pref." prefix that the other keys use.
     */
    public static void setWaitTimes(Context context, int times) {
        setIntPref(context, "wait_times", times);
    }
}
