/*
 * Wraps a feature-configuration content provider for a fixed set of keys (server URL, public key
 * and its version, and two boolean switches) behind one lazily created instance. A getter first
 * checks an in-memory map. On a miss it reads the key's last stored value from a private
 * SharedPreferences file and passes that value as the default to the provider lookup. It writes
 * the provider's answer back only if it differs, then caches it. syncFromProvider asks the
 * provider to prefetch the keys in featureKeys but does not fill the map.
 */
package com.valberen.romupdate.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import appfeature.FeatureProvider;

/**
 * 对OS功控Provider进行简单封装，并在SharedPreferences做一级持久化的高速缓存，同时在内存中缓存读取结果
 * <p>
 * 读取时优先使用内存缓存；否则以SharedPreferences中的值作为默认值查询provider，结果有变化时写回SharedPreferences。
 */
public final class AppFeatureCache {
    private static volatile AppFeatureCache instance;
    /**
     * The application context, so the static instance does not keep alive whatever Context the
     * first caller passed.
     */
    private final Context context;
    /**
     * Holds a String for getString keys and a Boolean for getBoolean keys; no method here removes
     * entries, so after the first read a key keeps that value for this instance's lifetime.
     */
    private final HashMap<String, Object> cache = new HashMap<>();
    private static final String TAG = "AppFeature";
    // SharedPreferences 文件名
    private static final String APPFEATURE_SP_NAME = "pref_appfeature";

    // 是否限制日志打印
    public static final String IS_LOG_PRINT_LIMIT = "com.oplus.romupdate.is_log_print_limit";
    // is_exp 开关
    public static final String IS_EXP = "com.oplus.romupdate.is_exp";
    // 服务端接口的基础url
    public static final String URL = "com.oplus.romupdate.url";
    // 公钥
    public static final String PUBKEY = "com.oplus.romupdate.pubkey";
    // 公钥版本
    public static final String PUBKEY_VER = "com.oplus.romupdate.pubkey_ver";

    /**
     * These keys are handed to the provider's prefetch in syncFromProvider, and the getters below
     * read only these same keys.
     */
    public static final List<String> featureKeys = Arrays.asList(
        URL,
        PUBKEY,
        PUBKEY_VER,
        IS_EXP,
        IS_LOG_PRINT_LIMIT
    );

    private AppFeatureCache(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance whatever
     * context they pass.
     */
    public static AppFeatureCache getInstance(Context context) {
        if (instance == null) {
            synchronized (AppFeatureCache.class) {
                if (instance == null) {
                    instance = new AppFeatureCache(context);
                }
            }
        }
        return instance;
    }

    private synchronized String getString(String featureKey) {
        String result;
        // containsKey rather than a null check on get, so a key cached as null still counts as a
        // hit and maps to an empty string.
        if (this.cache.containsKey(featureKey)) {
            Object obj = this.cache.get(featureKey);
            result = obj != null ? (String) obj : "";
        } else {
            // Example: prefs hold "a" and the provider answers "b", so "b" is written to prefs,
            // cached and returned; the next call returns "b" from the map without asking the
            // provider. With nothing stored, the default is the empty string.
            String storageVal = this.loadFromPrefs(featureKey, "");
            String value = FeatureProvider.getString(this.context.getContentResolver(), featureKey, storageVal);
            if (!storageVal.equals(value)) {
                this.saveToPrefs(featureKey, value);
            }
            this.cache.put(featureKey, value);
            result = value;
        }
        return result;
    }

    private synchronized boolean getBoolean(String featureKey) {
        boolean result;
        if (this.cache.containsKey(featureKey)) {
            Object obj = this.cache.get(featureKey);
            result = obj == null ? false : (Boolean) obj;
        } else {
            // A missing stored value defaults to false, which is then passed to the provider
            // lookup as its default.
            boolean storageVal = this.loadFromPrefs(featureKey, false);
            boolean value = FeatureProvider.getBoolean(this.context.getContentResolver(), featureKey, storageVal);
            if (storageVal != value) {
                this.saveToPrefs(featureKey, value);
            }
            this.cache.put(featureKey, value);
            result = value;
        }
        return result;
    }

    /**
     * The runtime type of val picks the SharedPreferences put method, and each write is committed
     * asynchronously with apply(). A null is stored as a null string; any other type is only
     * logged and not stored.
     */
    private <T> void saveToPrefs(final String key, final T val) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(APPFEATURE_SP_NAME, Context.MODE_PRIVATE);
        if (val instanceof Integer) {
            sharedPreferences.edit().putInt(key, (Integer) val).apply();
        } else if (val instanceof String) {
            sharedPreferences.edit().putString(key, (String) val).apply();
        } else if (val instanceof Boolean) {
            sharedPreferences.edit().putBoolean(key, (Boolean) val).apply();
        } else if (val instanceof Float) {
            sharedPreferences.edit().putFloat(key, (Float) val).apply();
        } else if (val instanceof Long) {
            sharedPreferences.edit().putLong(key, (Long) val).apply();
        } else if (val == null) {
            sharedPreferences.edit().putString(key, null).apply();
        } else {
            RusLogger.logError(TAG, "backup failed. not support type: " + val.getClass());
        }
    }

    /**
     * Mirrors saveToPrefs: the type of def picks the getter, and def is the fallback when the key
     * is absent. A null def reads the key as a string, and an unsupported type is logged and def
     * returned unchanged.
     */
    private <T> T loadFromPrefs(final String key, final T def) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(APPFEATURE_SP_NAME, Context.MODE_PRIVATE);
        if (def instanceof Integer) {
            return (T) Integer
                .valueOf(sharedPreferences.getInt(key, (Integer) def));
        } else if (def instanceof String) {
            return (T) sharedPreferences.getString(key, (String) def);
        } else if (def instanceof Boolean) {
            return (T) Boolean
                .valueOf(sharedPreferences.getBoolean(key, (Boolean) def));
        } else if (def instanceof Float) {
            return (T) Float
                .valueOf(sharedPreferences.getFloat(key, (Float) def));
        } else if (def instanceof Long) {
            return (T) Long
                .valueOf(sharedPreferences.getLong(key, (Long) def));
        } else if (def == null) {
            return (T) sharedPreferences.getString(key, null);
        } else {
            RusLogger.logError(TAG, "backup failed. not support type: " + def.getClass());
            return def;
        }
    }

    /**
     * <p>
     * 预读provider里的功控配置，读取异常时只记录日志。
     * </p>
     */
    public final void syncFromProvider() {
        final long startTime = System.currentTimeMillis();
        RusLogger.logDebugWithTag("AppFeature", "getFeatureFromProvider currentTimeMillis start: " + startTime);
        try {
            // Exceptions from the prefetch are logged and swallowed, so a failing prefetch does
            // not reach the caller.
            FeatureProvider.prefetch(context.getContentResolver(), featureKeys);
        } catch (Exception e) {
            RusLogger.logError("AppFeature", "enableAppFeatureCache:" + e.getMessage());
        }
        final long endTime = System.currentTimeMillis();
        RusLogger.logInfo("AppFeature",
            "getFeatureFromProvider currentTimeMillis end: " + endTime + " ,cost time(ms) :" + (endTime - startTime));
    }

    public final String getUrl() {
        return this.getString(URL);
    }

    public final String getPubkey() {
        return this.getString(PUBKEY);
    }

    public final String getPubkeyVer() {
        return this.getString(PUBKEY_VER);
    }

    public final boolean isExp() {
        final boolean isExp = this.getBoolean(IS_EXP);
        RusLogger.logDebugWithTag(TAG, "isExp: " + isExp);
        return isExp;
    }

    public final boolean isLogPrintLimit() {
        boolean isLogPrintLimit = this.getBoolean(IS_LOG_PRINT_LIMIT);
        RusLogger.logDebugWithTag(TAG, "isLogPrintLimit: " + isLogPrintLimit);
        return isLogPrintLimit;
    }
}
