/*
 * Writes Android log lines under one fixed tag, prefixing the module name where one is given, and
 * drops every message while a shared enabled flag is false. The flag starts from
 * LogConfig.enabled, and registerLogSwitchObserver updates it whenever the log_switch_type system
 * setting changes.
 */
package com.valberen.romupdate.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import logconfig.LogConfig;

/**
 * RusLogger，log utility for rus project.
 * with tag "RUSApplication"
 */
// 日志输出工具类
public final class RusLogger {
    /**
     * Read by every log method and written only by the observer below.
     */
    private static boolean enabled = LogConfig.enabled;

    // 监听 log_switch_type，值为 "1" 时打开日志
    public static void registerLogSwitchObserver(final Context context) {

        Log.i("RUSApplication", "log switch=" + enabled);
        Uri uri = Settings.System.getUriFor("log_switch_type");
        if (uri != null) {
            // Observes descendant URIs too; each call registers another observer, and nothing here
            // unregisters it.
            context.getContentResolver().registerContentObserver(uri, true, new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    // Only the exact string "1" enables logging; any other value, or a missing
                    // setting, disables it.
                    boolean value = "1".equals(Settings.System.getString(context.getContentResolver(),
                            "log_switch_type"));
                    // Uses Log.i directly, so the change is recorded even when logging was just
                    // switched off.
                    if (enabled != value) {
                        enabled = value;
                        Log.i("RUSApplication", "log switch changed, now is: " + enabled);
                    }
                }
            });
        }
    }

    // 打印debug级别日志
    public static void logDebug(final String content) {
        if (enabled) {
            Log.d("RUSApplication", content);
        }
    }

    // 打印带模块名的debug级别日志
    public static void logDebugWithTag(final String module, final String content) {
        if (enabled) {
            Log.d("RUSApplication", module + ":" + content);
        }
    }

    // log errors，如非法输入、调用失败等
    public static void logError(final String module, final String content) {
        if (enabled) {
            Log.e("RUSApplication", module + ":" + content);
        }
    }

    // 打印info级别日志
    public static void logInfo(final String module, final String content) {
        if (enabled) {
            Log.i("RUSApplication", module + ":" + content);
        }
    }

    // 打印warn级别日志
    public static void logWarn(final String module, final String content) {
        if (enabled) {
            Log.w("RUSApplication", module + ":" + content);
        }
    }
}
