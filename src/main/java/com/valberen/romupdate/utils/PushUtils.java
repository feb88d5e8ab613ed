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
     * Field order of the stored record "md5%match%time". Each key's index matches its position in
     * the split string.
     */
    private static final String[] RECORD_KEYS = {"md5", "match", "time"};

    /**
     * Sends the stored push-arrival record. Success is only a response whose JSON "result" is 1;
     * an empty response, bad JSON or a missing key all count as failure. After the third
     * consecutive failure the record is dropped anyway, so one record is tried at most three
     * times.
     */
    public static void sendPushArriveFeedback(Context context) {
        String stringPref = PreferenceUtils.getStringPref(context, "pref.push_arrive_record", "");
        HashMap<String, String> hashMap = null;
        if (!"".equals(stringPref)) {
            // split drops trailing empty fields, so "a%b%" yields two parts. Missing fields are
            // filled with "" below, and parts past the third are ignored.
            String[] split = stringPref.split("%");
            HashMap<String, String> hashMap2 = new HashMap<>();
            int i = 0;
            while (i < 3 && i < split.length) {
                hashMap2.put(RECORD_KEYS[i], split[i]);
                i++;
            }
            while (i < 3) {
                hashMap2.put(RECORD_KEYS[i], "");
                i++;
            }
            hashMap = hashMap2;
        }
        if (hashMap == null) {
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
        // The map always holds exactly the three RECORD_KEYS here, so indexing by size() stays in
        // range.
        for (int i2 = 0; i2 < hashMap.size(); i2++) {
            builder.addProperty(RECORD_KEYS[i2], (String) hashMap.get(RECORD_KEYS[i2]));
        }
        // Logged before the calls that pass otaVersion, imei, nvCarrier and romVersion, so those
        // values never reach this log line.
        RusLogger.logDebugWithTag("PushUtils", builder.toString());
        builder.addProperty("otaVersion", DeviceInfoUtils.getOtaVersion());
        builder.addProperty("imei", DeviceInfoUtils.getDeviceGuid(context));
        builder.addProperty("nvCarrier", DeviceInfoUtils.getNvCarrier());
        builder.addProperty("romVersion", DeviceInfoUtils.getRomDisplayId());
        String jsonBuilder = builder.toString();
        if (jsonBuilder == null) {
            return;
        }
        String pushFeedbackPath = PatchUtils.getPushFeedbackPath(context);
        // Start and stop use the same tag and bracket both the upload and the handling of its
        // result.
        RomUpdateUtils.sendDeepSleepStart(context, "push_feedback");
        String postToServer = HttpUtils.postToServer(context, pushFeedbackPath, jsonBuilder, "NOT_QUERY");
        int i3 = 0;
        if (!TextUtils.isEmpty(postToServer)) {
            try {
                RusLogger.logDebugWithTag("PushUtils", "push feedback result:" + postToServer);
                i3 = new JSONObject(postToServer).getInt("result");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (1 == i3) {
            RusLogger.logDebugWithTag("PushUtils", "push arrive upload success, remove record in xml");
            PreferenceUtils.clearPushArriveRecord(context);
            PreferenceUtils.clearFeedbackResultTime(context);
        } else {
            // The counter is stored as 1 and 2 after the first two failures. When it reaches 3,
            // the record and the counter are removed instead.
            int intPref = PreferenceUtils.getIntPref(context, "pref.feedback_result_time", 0) + 1;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("push arrive upload failed, failTimes=");
            stringBuilder.append(intPref);
            RusLogger.logDebugWithTag("PushUtils", stringBuilder.toString());
            if (intPref < 3) {
                PreferenceUtils.setIntPref(context, "pref.feedback_result_time", intPref);
            } else {
                RusLogger.logDebugWithTag("PushUtils", "upload fail too many times, remove push arrive record and remove upload fail times");
                PreferenceUtils.clearPushArriveRecord(context);
                PreferenceUtils.clearFeedbackResultTime(context);
            }
        }
        RomUpdateUtils.sendDeepSleepStop(context, "push_feedback");
    }

    /**
     * Registers at most once. It returns early on a null context, when no active network is
     * available, or when a register id is already stored.
     */
    public static void registerPush(Context context) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) applicationContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
            return;
        }
        // "UNKNOWN" marks that no id is stored yet; any stored id stops further registrations.
        if (!PreferenceUtils.getStringPref(applicationContext, "pref.register_id", "UNKNOWN").equals("UNKNOWN")) {
            return;
        }
        ICallBackResultService iCallBackResultService = new ICallBackResultService() {
            @Override
            public final void onError(int i, String str) {
                StringBuilder sb = new StringBuilder();
                sb.append("onError: code=");
                sb.append(i);
                sb.append(", msg=");
                sb.append(str);
                RusLogger.logError("PushUtils", sb.toString());
            }

            @Override
            public final void onGetNotificationStatus(int i, int i2) {
                StringBuilder sb = new StringBuilder();
                sb.append("onGetNotificationStatus: code=");
                sb.append(i);
                sb.append(", status=");
                sb.append(i2);
                RusLogger.logDebugWithTag("PushUtils", sb.toString());
            }

            @Override
            public final void onGetPushStatus(int i, int i2) {
                StringBuilder sb = new StringBuilder();
                sb.append("onSetPushTime: code=");
                sb.append(i);
                sb.append(", status=");
                sb.append(i2);
                RusLogger.logDebugWithTag("PushUtils", sb.toString());
            }

            @Override
            public final void onRegister(int i, String str) {
                StringBuilder sb = new StringBuilder();
                sb.append("code = ");
                sb.append(i);
                sb.append(", register id is: ");
                sb.append(str);
                RusLogger.logDebugWithTag("PushUtils", sb.toString());
                // A non-zero code leaves "pref.register_id" unset, so the next registerPush call
                // tries again.
                if (i != 0) {
                    RusLogger.logDebugWithTag("PushUtils", "register fails and will register next time alarm trigger.");
                    return;
                }
                PreferenceUtils.setStringPref(applicationContext, "pref.register_id", str);
            }

            @Override
            public final void onUnRegister(int i) {
                StringBuilder sb = new StringBuilder();
                sb.append("onUnRegister: code=");
                sb.append(i);
                RusLogger.logWarn("PushUtils", sb.toString());
            }

            @Override
            public final void onSetPushTime(int i, String str) {
                StringBuilder sb = new StringBuilder();
                sb.append("onSetPushTime: responseCode=");
                sb.append(i);
                sb.append(", time=");
                sb.append(str);
                RusLogger.logDebugWithTag("PushUtils", sb.toString());
            }
        };
        // isSupportPush is checked before init and register. Any exception from the push library
        // is logged and not rethrown.
        try {
            if (!HeytapPushManager.isSupportPush(applicationContext)) {
                RusLogger.logDebugWithTag("PushUtils", "don't support push");
                return;
            }
            HeytapPushManager.init(applicationContext, LogConfig.enabled);
            RusLogger.logDebugWithTag("PushUtils", "register the push service");
            HeytapPushManager.register(applicationContext, "YOUR_APP_KEY", "YOUR_APP_SECRET", iCallBackResultService);
        } catch (Exception e) {
            e.printStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append("register error: ");
            sb.append(e.getMessage());
            RusLogger.logError("PushUtils", sb.toString());
        }
    }
}
