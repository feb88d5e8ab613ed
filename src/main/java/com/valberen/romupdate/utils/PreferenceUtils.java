/*
 * Wraps the app's default SharedPreferences, always opened through the application context, with
 * typed getters and setters and with named removals for fixed keys. Every write uses apply(). The
 * in-memory value therefore changes at once, while the disk write happens in the background and
 * reports no failure.
 */
package com.valberen.romupdate.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class PreferenceUtils {
    public static int getIntPref(Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt(key, defaultValue);
    }

    /**
     * A missing key reads as 0, which the alarm scheduling code treats as a time already in the
     * past.
     */
    public static long getLongPref(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getLong(key, 0);
    }

    public static String getStringPref(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(key, defaultValue);
    }

    /**
     * removePref and removePrefEntry perform the same removal. The public clear methods below all
     * go through this private one.
     */
    private static void removePref(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().remove(key).apply();
    }

    public static void removePrefEntry(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().remove(key).apply();
    }

    /**
     * Stores the same instant twice as two separate apply() writes. It goes in as a US-locale
     * "yyyy-MM-dd HH:mm:ss" string under the v3 key and as raw epoch milliseconds under the long
     * key.
     */
    public static void saveFilterCheckTime(Context context, long time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        setStringPref(context, "pref.rom_update_filter_check_time_v3", simpleDateFormat.format(calendar.getTime()));
        setLongPref(context, "pref.rom_update_filter_check_time_long", time);
    }

    public static void setIntPref(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putInt(key, value).apply();
    }

    /**
     * Stored as a boolean, unlike the other values written here, so it must be read back with
     * getBoolean.
     */
    public static void setFilterCheckAlarmSetByPush(Context context, boolean setByPush) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putBoolean("pref.filter_check_alarm_set_by_push", setByPush).apply();
    }

    public static void setLongPref(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putLong(key, value).apply();
    }

    public static void setStringPref(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString(key, value).apply();
    }

    public static void clearPref(Context context, String key) {
        removePref(context, key);
    }

    /**
     * Removes the result and its upload counter together, as two separate apply() edits.
     */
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
     * This key has no "pref." prefix, unlike most keys in this class, so it must be read back as
     * exactly "wait_times".
     */
    public static void setWaitTimes(Context context, int times) {
        setIntPref(context, "wait_times", times);
    }
}
