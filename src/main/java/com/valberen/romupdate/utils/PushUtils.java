/*
 * Uploads a stored push-arrival record to the server and registers the device with the push SDK.
 * sendPushArriveFeedback reads the "%"-separated record from preferences, builds a JSON body from
 * device facts and the record, and posts it. On success, or on the third failure, it clears the
 * record and its failure counter; any other failure only raises the counter so a later call
 * retries. registerPush runs only with an available network and no saved register id, and its
 * callback saves the id once registration succeeds.
 */
package com.valberen.romupdate.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import logconfig.LogConfig;

import java.util.HashMap;

import org.json.JSONObject;

public final class PushUtils {

    /**
     * Field names for the record's three "%"-separated parts, in order. Their count bounds both
     * fill loops below.
     */
    private static final String[] RECORD_KEYS = {"md5", "match", "time"};

    public static void sendPushArriveFeedback(Context context) {
        String record = PreferenceUtils.getStringPref(context, "pref.push_arrive_record", "");
        HashMap<String, String> recordFields = null;
        if (!"".equals(record)) {
            // String.split drops trailing empty parts, so "abc%%" yields a single part. The loops
            // copy at most three parts and pad the rest with "". For example, "abc%1" gives
            // md5=abc, match=1 and time="", and any parts past the third are ignored.
            String[] split = record.split("%");
            recordFields = new HashMap<>();
            int i = 0;
            while (i < 3 && i < split.length) {
                recordFields.put(RECORD_KEYS[i], split[i]);
                i++;
            }
            while (i < 3) {
                recordFields.put(RECORD_KEYS[i], "");
                i++;
            }
        }
        // Only an empty or missing record leaves the map null. A non-empty record always yields
        // all three keys.
        if (recordFields == null) {
            RusLogger.logDebugWithTag("PushUtils", "no push arrive record to feedback");
            return;
        }
        JsonObject builder = new JsonObject();
        Integer version = 4;
        builder.add("version", version == null ? JsonNull.INSTANCE : new JsonPrimitive(version));
        builder.addProperty("productName", DeviceInfoUtils.getProductName());
        builder.addProperty("osVersion", DeviceInfoUtils.getOsVersion(context));
        builder.addProperty("androidVersion", DeviceInfoUtils.getAndroidVersion());
        builder.addProperty("operator", DeviceInfoUtils.getPipelineCarrier());
        // recordFields always holds three entries at this point, so this loop adds md5, match and
        // time.
        for (int i = 0; i < recordFields.size(); i++) {
            builder.addProperty(RECORD_KEYS[i], recordFields.get(RECORD_KEYS[i]));
        }
        // This log is written before the OTA version, GUID, carrier and ROM id are added, so it
        // never contains the GUID.
        RusLogger.logDebugWithTag("PushUtils", builder.toString());
        builder.addProperty("otaVersion", DeviceInfoUtils.getOtaVersion());
        // getDeviceGuid returns null on the main thread, and Gson then stores "imei" as JSON null.
        builder.addProperty("imei", DeviceInfoUtils.getDeviceGuid(context));
        builder.addProperty("nvCarrier", DeviceInfoUtils.getNvCarrier());
        builder.addProperty("romVersion", DeviceInfoUtils.getRomDisplayId());
        String json = builder.toString();
        if (json == null) {
            return;
        }
        String pushFeedbackPath = PatchUtils.getPushFeedbackPath(context);
        // This deep-sleep start is paired with the stop at the end of the method, which runs after
        // both the success branch and the failure branch.
        RomUpdateUtils.sendDeepSleepStart(context, "push_feedback");
        String response = HttpUtils.postToServer(context, pushFeedbackPath, json, "NOT_QUERY");
        // An empty response, unparsable JSON or a missing "result" all leave result at 0, which is
        // handled as a failure below.
        int result = 0;
        if (!TextUtils.isEmpty(response)) {
            try {
                RusLogger.logDebugWithTag("PushUtils", "push feedback result:" + response);
                result = new JSONObject(response).getInt("result");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (1 == result) {
            RusLogger.logDebugWithTag("PushUtils", "push arrive upload success, remove record in xml");
            PreferenceUtils.clearPushArriveRecord(context);
            PreferenceUtils.clearFeedbackResultTime(context);
        } else {
            // Example: a stored 2 becomes 3, which is not under 3, so the record and the counter
            // are both cleared. A stored 0 or 1 becomes 1 or 2 and is saved for the next attempt.
            int failTimes = PreferenceUtils.getIntPref(context, "pref.feedback_result_time", 0) + 1;
            RusLogger.logDebugWithTag("PushUtils", "push arrive upload failed, failTimes=" + failTimes);
            if (failTimes < 3) {
                PreferenceUtils.setIntPref(context, "pref.feedback_result_time", failTimes);
            } else {
                RusLogger.logDebugWithTag("PushUtils", "upload fail too many times, remove push arrive record and remove upload fail times");
                PreferenceUtils.clearPushArriveRecord(context);
                PreferenceUtils.clearFeedbackResultTime(context);
            }
        }
        RomUpdateUtils.sendDeepSleepStop(context, "push_feedback");
    }

    public static void registerPush(Context context) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) applicationContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
            return;
        }
        // A saved id other than "UNKNOWN" means registration already succeeded, so the method
        // returns. onRegister writes the id only when code is 0, so a failed registration leaves
        // "UNKNOWN" and the next call retries.
        if (!PreferenceUtils.getStringPref(applicationContext, "pref.register_id", "UNKNOWN").equals("UNKNOWN")) {
            return;
        }
        ICallBackResultService callback = new ICallBackResultService() {
            @Override
            public final void onError(int code, String message) {
                RusLogger.logError("PushUtils", "onError: code=" + code + ", msg=" + message);
            }

            @Override
            public final void onGetNotificationStatus(int code, int status) {
                RusLogger.logDebugWithTag("PushUtils", "onGetNotificationStatus: code=" + code + ", status=" + status);
            }

            @Override
            public final void onGetPushStatus(int code, int status) {
                RusLogger.logDebugWithTag("PushUtils", "onSetPushTime: code=" + code + ", status=" + status);
            }

            @Override
            public final void onRegister(int code, String registerId) {
                RusLogger.logDebugWithTag("PushUtils", "code = " + code + ", register id is: " + registerId);
                if (code != 0) {
                    RusLogger.logDebugWithTag("PushUtils", "register fails and will register next time alarm trigger.");
                    return;
                }
                PreferenceUtils.setStringPref(applicationContext, "pref.register_id", registerId);
            }

            @Override
            public final void onUnRegister(int code) {
                RusLogger.logWarn("PushUtils", "onUnRegister: code=" + code);
            }

            @Override
            public final void onSetPushTime(int code, String time) {
                RusLogger.logDebugWithTag("PushUtils", "onSetPushTime: responseCode=" + code + ", time=" + time);
            }
        };
        try {
            // Support is checked before init. Any exception from the SDK is logged here instead of
            // reaching the caller.
            if (!HeytapPushManager.isSupportPush(applicationContext)) {
                RusLogger.logDebugWithTag("PushUtils", "don't support push");
                return;
            }
            HeytapPushManager.init(applicationContext, LogConfig.enabled);
            RusLogger.logDebugWithTag("PushUtils", "register the push service");
            HeytapPushManager.register(applicationContext, "YOUR_APP_KEY", "YOUR_APP_SECRET", callback);
        } catch (Exception e) {
            e.printStackTrace();
            RusLogger.logError("PushUtils", "register error: " + e.getMessage());
        }
    }
}
