/*
 * Handles a push data message: decrypts its content, parses it into PushParams with Gson, and
 * tests each targeting field against this device. The fields cover a GUID suffix range, the stored
 * filter version in the provider table, OS, Android version, OTA prefix, product name, an OTA
 * version regex and a carrier include/exclude rule. Every parsed message, matched or not, writes a
 * record of its global id, result and arrival time, and schedules a feedback alarm. Only when all
 * eight checks pass and the action is "queryRusUpdate" is a filter check started, either by an
 * immediate broadcast or by an alarm after a random delay.
 */
package com.valberen.romupdate.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;
import com.valberen.romupdate.utils.AesEncryptUtils;
import com.valberen.romupdate.utils.DeviceInfoUtils;
import com.valberen.romupdate.utils.PatchUtils;
import com.valberen.romupdate.utils.PreferenceUtils;
import com.valberen.romupdate.utils.RusLogger;
import com.valberen.romupdate.utils.TimeUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

import provider.UpdateListTable;

public class UpdatePushService extends DataMessageCallbackService {

    /**
     * Gson fills these fields by their serialized names. Absent keys leave strings and lists null
     * and ints 0. That matters later: a null list fails its check while an empty list passes, and
     * a missing operatorLimitType reads as 0, the exclude mode.
     */
    static private class PushParams {
        @SerializedName(value = "action")
        private String mAction;

        @SerializedName(value = "busCode")
        private String mBusCode;

        @SerializedName(value = "expectVersion")
        private String mExpectVersion;

        @SerializedName(value = "imeiLimit")
        private String mImeiLimit;

        @SerializedName(value = "operators")
        private List<String> mOperators;

        @SerializedName(value = "androids")
        private List<String> mAndroids;

        @SerializedName(value = "otaPrefixes")
        private List<String> mOtaPrefixes;

        @SerializedName(value = "OSes")
        private List<String> mOSes;

        @SerializedName(value = "otaVersionRegex")
        private String mOtaVersionRegex;

        @SerializedName(value = "operatorLimitType")
        private int mOperatorLimitType;

        @SerializedName(value = "randomTime")
        private int mRandomTime;

        @SerializedName(value = "productNames")
        private List<String> mProductNames;

        public PushParams() {}

        public String getAction() {
            return (mAction);
        }

        public String getBusCode() {
            return (mBusCode);
        }

        public String getExpectVersion() {
            return (mExpectVersion);
        }

        public String getImeiLimit() {
            return (mImeiLimit);
        }

        public List<String> getOperators() {
            return (mOperators);
        }

        public List<String> getAndroids() {
            return (mAndroids);
        }

        public List<String> getOtaPrefixes() {
            return (mOtaPrefixes);
        }

        public List<String> getOSes() {
            return (mOSes);
        }

        public String getOtaVersionRegex() {
            return (mOtaVersionRegex);
        }

        public int getOperatorLimitType() {
            return (mOperatorLimitType);
        }

        public int getRandomTime() {
            return (mRandomTime);
        }

        public List<String> getProductNames() {
            return (mProductNames);
        }
    }

    private static final String TAG = "UpdatePushService";

    @Override
    public final void processMessage(Context context, DataMessage dataMessage) {

        // DataMessage stands for the received message
        RusLogger.logDebugWithTag(TAG, "the push message comming!");
        RusLogger.logDebugWithTag(TAG, "the type is " + dataMessage.getType() + ", the Message ID is " + dataMessage.getMessageID()
                + ", the taskID is " + dataMessage.getTaskID() + ", the AppId is " + dataMessage.getAppId()
                + ", the global id is " + dataMessage.getGlobalId() + ", the appPackage is " + dataMessage.getAppPackage()
                + ", the description is " + dataMessage.getDescription());

        String content = dataMessage.getContent();
        RusLogger.logDebugWithTag(TAG, "content is " + content);
        String jsonString = AesEncryptUtils.decrypt(content);
        RusLogger.logDebugWithTag(TAG, "the push jsonString is " + jsonString);

        PushParams pushParams = null;
        try {
            Gson mMapper = new Gson();
            pushParams = mMapper.fromJson(jsonString, PushParams.class);
        } catch (Exception e) {
            RusLogger.logDebugWithTag(TAG, "parse json error in push");
            e.printStackTrace();
        }
        // A null or unparsable decrypted string leaves pushParams null, so nothing is recorded or
        // scheduled and stopSelf is not called.
        if (null == pushParams) {
            return;
        }
        RusLogger.logDebugWithTag(TAG, "PushParms: action is " + pushParams.getAction() + ", busCode is " + pushParams.getBusCode()
                + ", expectVersion is " + pushParams.getExpectVersion() + ", imeiLimit is " + pushParams.getImeiLimit() + ", operators is "
                + pushParams.getOperators() + ", androids is " + pushParams.getAndroids() + ", otaPrefixs is "
                + pushParams.getOtaPrefixes() + ", OSes is " + pushParams.getOSes() + ", otaVersionRegex is "
                + pushParams.getOtaVersionRegex() + ", operatorLimitType is " + pushParams.getOperatorLimitType()
                + ", randomTime is " + pushParams.getRandomTime());

        String openIdGuid = PreferenceUtils.getStringPref(getApplicationContext(), "pref.openid_guid", "");
        String operator = DeviceInfoUtils.getPipelineCarrier();
        String OS = DeviceInfoUtils.getOsVersion(getApplicationContext());
        String android = DeviceInfoUtils.getAndroidVersion();
        String otaPrefix = null;
        try {
            String oldOtaValue = PatchUtils.getProperty("ro.build.version.ota", "");
            if (null != oldOtaValue) {
                // Keeps the text before the first underscore; for example "ABC_11.1" gives "ABC".
                // When the debug boot flag is 1, "PDTTest" is also removed from it.
                otaPrefix = oldOtaValue.split("_")[0];

                boolean onPdtTest = (1 == PatchUtils.getDebugBootFlag());
                if (onPdtTest) {
                    if (null != otaPrefix && otaPrefix.contains("PDTTest")) {
                        otaPrefix = otaPrefix.replace("PDTTest", "");
                    }
                }
            }
        } catch (Exception e) {
            RusLogger.logError("PropertiesUtils", "get ro.build.version.ota error!");
            // With a null prefix, the prefix check passes only if the pushed list is empty.
            otaPrefix = null;
        }

        String productName = DeviceInfoUtils.getProductName();
        String otaVersion = DeviceInfoUtils.getOtaVersion();
        RusLogger.logDebugWithTag(TAG, "operator is " + operator + ", productName is " + productName + ", android is "
                + android + ", otaPrefix is " + otaPrefix + ", OS is " + OS);

        // in case there is no property
        boolean bImei = false;
        String imeiLimit = pushParams.getImeiLimit();
        // A null limit leaves bImei false, so a message without this key never acts. A non-empty
        // limit must be exactly 5 characters after trimming. Its first and last two characters are
        // hex bounds of an inclusive range, checked against the last two hex characters of the
        // GUID. Example: "10-3f" gives 16..63, and a GUID ending "2a" (42) matches. Other lengths
        // or parse errors leave it false.
        if (null != imeiLimit && !imeiLimit.isEmpty()) {
            imeiLimit = imeiLimit.trim();
            int imeiLength = imeiLimit.length();
            // first two and last two bytes
            if ((5 == imeiLength) && null != openIdGuid && openIdGuid.length() >= 2) {
                try {
                    int start = Integer.parseInt(imeiLimit.substring(0, 2), 16);
                    int end = Integer.parseInt(imeiLimit.substring(imeiLength - 2, imeiLength), 16);

                    int xx = Integer.parseInt(openIdGuid.substring(openIdGuid.length() - 2), 16);
                    RusLogger.logDebugWithTag(TAG, "start is: " + start + ", ends is: " + end + ", imeiLastTwoValue is: " + xx);
                    bImei = (xx >= start && xx <= end);
                } catch (Exception e) {
                    RusLogger.logDebugWithTag(TAG, "parseInt error");
                }
            }
        } else if (null != imeiLimit) {
            // an empty limit matches every device
            bImei = true;
        }

        // in case there is no property
        // 当参考ROM版本不为空时，进行参考ROM的判断
        String expectVersion = pushParams.getExpectVersion();
        String busCode = pushParams.getBusCode();
        boolean bExpectVersion = false;
        // Needs a non-empty busCode and a non-null expectVersion; otherwise bExpectVersion stays
        // false and the message cannot act.
        if (null != busCode && null != expectVersion && !busCode.isEmpty()) {
            ContentResolver contentResolver = getContentResolver();
            String[] keyVersion = new String[] {
                    "filterName",
                    "version"
            };
            Cursor cur = null;
            try {
                cur = contentResolver.query(
                        UpdateListTable.CONTENT_URI,
                        keyVersion,
                        "filterName"
                                + "= ?",
                        new String[] {busCode}, null);
                // No stored row for busCode means a match. With a row, only the first one is read,
                // and it matches when the name equals busCode ignoring case and the stored version
                // sorts before expectVersion as a string. Example: "9" vs "10" does not match,
                // because '9' sorts after '1'. A query exception leaves it false.
                if (null != cur && cur.getCount() >= 1) {
                    cur.moveToFirst();
                    String name = cur
                            .getString(cur
                                    .getColumnIndex("filterName"));
                    String version = cur.getString(cur
                            .getColumnIndex("version"));
                    RusLogger.logDebugWithTag(TAG, "fileName is " + name
                            + ", version is "
                            + version + ", busCode is " + busCode
                            + ", expectVersion is " + expectVersion);
                    if (name.equalsIgnoreCase(busCode)
                            && version.compareTo(expectVersion) < 0) {
                        bExpectVersion = true;
                    }
                } else {
                    bExpectVersion = true;
                }
            } catch (Exception e) {
                RusLogger.logDebugWithTag(TAG, "query error when compare expect version in push");
                e.printStackTrace();
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        // Each list check passes on an empty list, fails on a null list, and otherwise needs a
        // case-insensitive equal entry.
        boolean bOS = containsIgnoreCase(OS, pushParams.getOSes());
        boolean bAndroid = containsIgnoreCase(android, pushParams.getAndroids());
        boolean bOtaPrefix = containsIgnoreCase(otaPrefix, pushParams.getOtaPrefixes());
        boolean bProductName = containsIgnoreCase(productName, pushParams.getProductNames());
        // otaVersion
        boolean bOtaVersionRegex = false;
        String otaRegex = pushParams.getOtaVersionRegex();
        // A null regex fails and an empty one matches every version; String.matches needs the
        // whole otaVersion to match, not a substring.
        if (null != otaRegex) {
            if (otaRegex.isEmpty()) {
                // 匹配所有版本
                bOtaVersionRegex = true;
            } else {
                if (null != otaVersion) {
                    // 正则匹配的时候忽略大小写
                    bOtaVersionRegex = otaVersion.matches("(?i)" + otaRegex);
                }
            }
        }

        // in case there is no operator limit
        boolean bOperatorWithLimit = true;
        boolean bOperator = containsIgnoreCase(operator, pushParams.getOperators());
        int operatorWithLimit = pushParams.getOperatorLimitType();
        // -1 means no limit and 1 keeps only listed carriers. 0 drops listed carriers, and any
        // other value blocks the message. Because an absent key reads as 0 and a null operators
        // list gives bOperator false, such a message passes this check.
        if (-1 != operatorWithLimit) {
            if (1 == operatorWithLimit) {
                // only include the operator in list 需要在本pipeline列表中
                if (bOperator) {
                    bOperatorWithLimit = true;
                } else {
                    bOperatorWithLimit = false;
                }
            } else if (0 == operatorWithLimit) {
                // exclude the operator in list
                if (bOperator) {
                    bOperatorWithLimit = false;
                } else {
                    bOperatorWithLimit = true;
                }
            } else {
                bOperatorWithLimit = false;
            }
        }

        RusLogger.logDebugWithTag(TAG, "bImei is " + bImei + ", bExpectVersion is " + bExpectVersion + ", bOperator is " + bOperator + ", bOS is " + bOS + ", bOperatorWithLimit is " + bOperatorWithLimit + ", bAndroid is " + bAndroid + ", bOtaPrefix is "
                + bOtaPrefix + ", bProductName is " + bProductName + ", bOtaVersionRegex is " + bOtaVersionRegex);

        // All eight conditions must hold; any single false check stops the action.
        boolean toAct = bImei && bExpectVersion && bOperatorWithLimit
                && bOS && bAndroid && bOtaPrefix && bProductName && bOtaVersionRegex;
        RusLogger.logDebugWithTag(TAG, "the toAct is " + toAct);

        String globalId = dataMessage.getGlobalId();

        long timeNow = System.currentTimeMillis();
        // Builds "globalId%flag%millis"; for example, global id "g1" matched at time T gives
        // "g1%1%T". Each message overwrites the single stored record.
        StringBuilder recordBuilder = new StringBuilder();
        recordBuilder.append(globalId);
        recordBuilder.append("%");
        recordBuilder.append(toAct ? 1 : 0);
        recordBuilder.append("%");
        recordBuilder.append(timeNow);
        RusLogger.logDebugWithTag("PushUtils", "write push record = { " + recordBuilder.toString() + " } to xml");
        RusLogger.logDebugWithTag("PushUtils", "the push arrive time is " + TimeUtils.formatTime(timeNow));

        PreferenceUtils.setStringPref(context, "pref.push_arrive_record", recordBuilder.toString());

        // Scheduled on every parsed message, whether it matched or not.
        TimeUtils.scheduleFeedbackAlarm(context);

        if (toAct) {
            RusLogger.logDebugWithTag(TAG, "the condition is matched");
            String action = pushParams.getAction();
            // A matched message must carry an action; a null one throws here, before the switch
            // and stopSelf.
            Objects.requireNonNull(action);
            switch (action) {
                case "queryRusUpdate": {
                    RusLogger.logDebugWithTag(TAG, "start service");

                    Context cxt = getApplicationContext();

                    // Set before either path, so the later filter check is marked as triggered by
                    // push.
                    PreferenceUtils.setFilterCheckAlarmSetByPush(cxt, true);
                    int randomTime = pushParams.getRandomTime();
                    // A randomTime below 1, including an absent key read as 0, broadcasts the
                    // check to this package at once with query_mode "push".
                    if (randomTime < 1) {
                        Intent intent = new Intent("com.oplus.romupdate.broadcast.rom_update_filter_check");
                        intent.setPackage(cxt.getPackageName());
                        intent.putExtra("query_mode", "push");
                        cxt.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
                    } else {
                        // a fixed 120s delay plus a random delay of up to randomTime hours
                        long delayInterval = 120000L + (long) (Math.random() * (randomTime * DateUtils.HOUR_IN_MILLIS));
                        // Example: randomTime 2 gives a delay from 120,000 ms up to just under
                        // 7,320,000 ms.
                        long later = System.currentTimeMillis() + delayInterval;
                        RusLogger.logDebugWithTag("TimeUtils", "push alarm is " + later);
                        TimeUtils.setFilterCheckAlarmAt(cxt, later, "push");
                    }
                    break;
                }
                default: {
                    RusLogger.logDebugWithTag(TAG, "wrong action name");
                }
            }
        }

        // Reached on both matched and unmatched paths once parsing succeeded.
        stopSelf();
    }

    /**
     * The checks run in order, so an empty list matches even when the device value is null. Each
     * list entry is trimmed before comparison, but the device value is not.
     */
    private boolean containsIgnoreCase(String str, List<String> searchList) {
        if (null == searchList) {
            return false;
        }

        if (searchList.isEmpty()) {
            return true;
        }

        if (null == str) {
            return false;
        }
        for (String text : searchList) {
            if (str.equalsIgnoreCase(text.trim())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public final void onCreate() {
        TimeUtils.notifyApplication(this);
        super.onCreate();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

}
