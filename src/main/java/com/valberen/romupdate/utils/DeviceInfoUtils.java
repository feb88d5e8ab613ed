/*
 * Collects device identity and build facts for request bodies. These are fixed user-agent and
 * Android strings, system properties read through PatchUtils, an OS version parsed from the build
 * release, and a device GUID. Each property getter works on its own and turns any exception into
 * an empty string. The GUID path also writes the GUID's last two characters to preferences, and it
 * logs only a masked form and an MD5 hash of the GUID.
 */
package com.valberen.romupdate.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.id.impl.IdProviderImpl;
import com.oplus.os.OplusBuild;
import com.oplus.romupdate.R;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public final class DeviceInfoUtils {

    /**
     * The first part of the user agent that HttpUtils sends.
     */
    public static String getUserAgentPrefix() {
        return "RomUpdate";
    }

    public static String getAndroidVersion() {
        return "Android" + Build.VERSION.RELEASE;
    }

    /**
     * On the thread named "main" nothing is fetched, so the method logs "get device error" and
     * returns null. On any other thread, a provider exception or an empty result is replaced by
     * the fallback below, so the returned value is never empty there.
     */
    public static String getDeviceGuid(Context context) {
        String md5 = null;
        String guid = null;
        // The GUID is never fetched on the main thread.
        if (TextUtils.isEmpty(guid) && !Thread.currentThread().getName().equals("main")) {
            try {
                guid = new IdProviderImpl().getGUID(context);
            } catch (Exception e) {
                e.printStackTrace();
                guid = null;
            }
            if (TextUtils.isEmpty(guid)) {
                // Fallback: 64 zero characters
                guid = new String(new char[64]).replace("\0", "0");
            }
            try {
                // Every call made off the main thread rewrites "pref.openid_guid" with the last
                // two characters. A failure while storing is only printed and does not affect the
                // returned GUID.
                if (!TextUtils.isEmpty(guid) && guid.length() >= 2) {
                    String lastTwo = guid.substring(guid.length() - 2);
                    RusLogger.logDebugWithTag("", "lastTwoIndex is " + lastTwo);
                    PreferenceUtils.setStringPref(context, "pref.openid_guid", lastTwo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String message;
        if (!TextUtils.isEmpty(guid)) {
            // The log hides the middle half of the GUID. A 64-character GUID has a quarter of 16,
            // so characters 0 to 15 and 48 to 63 are shown around "******".
            int quarter = guid.length() / 4;
            RusLogger.logDebugWithTag("", "the device is " + guid.substring(0, quarter) + "******" + guid.substring(quarter * 3));
            // If UTF-8 encoding fails, md5 stays null and the log reads "the md5 device is null".
            try {
                md5 = RomUpdateUtils.md5Hex(guid.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                RusLogger.logError("Utils", "encoding wong in calBufMd5");
                e.printStackTrace();
            }
            message = "the md5 device is " + md5;
        } else {
            message = "get device error";
        }
        RusLogger.logDebugWithTag("", message);
        return guid;
    }

    /**
     * Logs the exception message and returns "" instead of letting the exception propagate.
     */
    public static String getNvCarrier() {
        try {
            return PatchUtils.getProperty("ro.build.oplus_nv_id", "");
        } catch (Exception e) {
            RusLogger.logDebugWithTag("PropertiesUtils", "get nvCarrier error, the exception is " + e.getMessage());
            return "";
        }
    }

    /**
     * The version is replaced only after the whole parse succeeds, so a null RELEASE or any exception
     * leaves "V1.0.0". Example: "V13.1.0_Beta" is lower-cased and cut at the first "_" to
     * "v13.1.0". It then loses its first character and gets "beta" appended, giving "13.1.0beta".
     * An empty RELEASE throws in substring(1) and also falls back.
     */
    public static String getOsVersion(Context context) {
        String suffix;
        StringBuilder stringBuilder = new StringBuilder();
        // The resource prefix is always prepended, so it appears even when the version falls back
        // to "V1.0.0".
        stringBuilder.append(context.getString(R.string.OS_prefix));
        String version = "V1.0.0";
        try {
            String release = OplusBuild.VERSION.RELEASE;
            if (release != null) {
                String lowerCase = release.toLowerCase(Locale.US);
                if (lowerCase.endsWith("alpha")) {
                    suffix = "alpha";
                } else {
                    suffix = lowerCase.endsWith("beta") ? "beta" : "";
                }
                version = lowerCase.split("_")[0].substring(1) + suffix;
            }
        } catch (Exception e) {
            RusLogger.logError("PropertiesUtils", "getOSVersion error!");
        }
        stringBuilder.append(version);
        return stringBuilder.toString();
    }

    /**
     * Asks for "0" as the property default but returns "" when the read throws, so the two cases
     * give different strings.
     */
    public static String getOtaTestFlag() {
        String flag;
        try {
            flag = PatchUtils.getProperty("sys.ota.test", "0");
        } catch (Exception e) {
            e.printStackTrace();
            flag = "";
        }
        return flag;
    }

    /**
     * The debug-boot flag changes the result only when it reads exactly 1. In that case every
     * "PDTTest" is removed, so "A.PDTTest.1" becomes "A..1". A failed version read gives "", and a
     * failed flag read counts as false.
     */
    public static String getOtaVersion() {
        String version;
        boolean debugBoot;
        try {
            version = PatchUtils.getProperty("ro.build.version.ota", "");
        } catch (Exception e) {
            e.printStackTrace();
            version = "";
        }
        try {
            debugBoot = PatchUtils.getDebugBootFlag() == 1;
        } catch (Exception e) {
            e.printStackTrace();
            debugBoot = false;
        }
        if (debugBoot && version != null && version.contains("PDTTest")) {
            version = version.replace("PDTTest", "");
        }
        return version;
    }

    public static String getPipelineCarrier() {
        try {
            return PatchUtils.getProperty("ro.oplus.pipeline.carrier", "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getProductName() {
        try {
            return PatchUtils.getProperty("ro.product.name", "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getRomDisplayId() {
        try {
            return PatchUtils.getProperty("ro.build.display.id", "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
