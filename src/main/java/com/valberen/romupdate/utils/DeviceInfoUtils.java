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

    /**
     * No separator is inserted, so release "13" gives "Android13".
     */
    public static String getAndroidVersion() {
        StringBuilder sb = new StringBuilder();
        sb.append("Android");
        sb.append(Build.VERSION.RELEASE);
        return sb.toString();
    }

    /**
     * Returns the raw GUID and stores its last two characters under "pref.openid_guid". On the
     * main thread nothing is fetched: null is returned and "get device error" is logged.
     */
    public static String getDeviceGuid(Context context) {
        String str = null;
        String str2 = null;
        // The GUID is never fetched on the main thread.
        if (TextUtils.isEmpty(str2) && !Thread.currentThread().getName().equals("main")) {
            try {
                str2 = new IdProviderImpl().getGUID(context);
            } catch (Exception e) {
                e.printStackTrace();
                str2 = null;
            }
            if (TextUtils.isEmpty(str2)) {
                // Fallback: 64 zero characters
                str2 = new String(new char[64]).replace("\0", "0");
            }
            // Failures while storing the suffix are swallowed, so the GUID is still returned.
            try {
                if (!TextUtils.isEmpty(str2) && str2.length() >= 2) {
                    String substring = str2.substring(str2.length() - 2);
                    StringBuilder sb = new StringBuilder();
                    sb.append("lastTwoIndex is ");
                    sb.append(substring);
                    RusLogger.logDebugWithTag("", sb.toString());
                    PreferenceUtils.setStringPref(context, "pref.openid_guid", substring);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String str3;
        if (!TextUtils.isEmpty(str2)) {
            int length = str2.length();
            StringBuilder sb2 = new StringBuilder();
            sb2.append("the device is ");
            // Only the first and last quarters go to the log. For a 64-character value that is
            // characters 0-15 and 48-63, with the middle replaced by asterisks.
            int i = length / 4;
            sb2.append(str2.substring(0, i));
            sb2.append("******");
            sb2.append(str2.substring(i * 3));
            RusLogger.logDebugWithTag("", sb2.toString());
            StringBuilder sb3 = new StringBuilder();
            sb3.append("the md5 device is ");
            // If UTF-8 encoding fails, str stays null and the log reads "the md5 device is null".
            try {
                str = RomUpdateUtils.md5Hex(str2.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e2) {
                RusLogger.logError("Utils", "encoding wong in calBufMd5");
                e2.printStackTrace();
            }
            sb3.append(str);
            str3 = sb3.toString();
        } else {
            str3 = "get device error";
        }
        RusLogger.logDebugWithTag("", str3);
        return str2;
    }

    /**
     * An unset or unreadable property gives "" here and in the similar getters below.
     */
    public static String getNvCarrier() {
        try {
            return PatchUtils.getProperty("ro.build.oplus_nv_id", "");
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("get nvCarrier error, the exception is ");
            sb.append(e.getMessage());
            RusLogger.logDebugWithTag("PropertiesUtils", sb.toString());
            return "";
        }
    }

    /**
     * str2 is replaced only after the whole parse succeeds, so a null RELEASE or any exception
     * leaves "V1.0.0". Example: "V13.1.0_Beta" is lower-cased and cut at the first "_" to
     * "v13.1.0". It then loses its first character and gets "beta" appended, giving "13.1.0beta".
     * An empty RELEASE throws in substring(1) and also falls back.
     */
    public static String getOsVersion(Context context) {
        String str;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(context.getString(R.string.OS_prefix));
        String str2 = "V1.0.0";
        try {
            String release = OplusBuild.VERSION.RELEASE;
            if (release != null) {
                String lowerCase = release.toLowerCase(Locale.US);
                if (lowerCase.endsWith("alpha")) {
                    str = "alpha";
                } else {
                    str = lowerCase.endsWith("beta") ? "beta" : "";
                }
                str2 = lowerCase.split("_")[0].substring(1) + str;
            }
        } catch (Exception unused) {
            RusLogger.logError("PropertiesUtils", "getOSVersion error!");
        }
        stringBuilder.append(str2);
        return stringBuilder.toString();
    }

    /**
     * Returns "0" when the property is unset and "" when reading it throws.
     */
    public static String getOtaTestFlag() {
        String str;
        try {
            str = PatchUtils.getProperty("sys.ota.test", "0");
        } catch (Exception e) {
            e.printStackTrace();
            str = "";
        }
        return str;
    }

    /**
     * "PDTTest" is removed only when the debug boot flag reads exactly 1. Any failure reading the
     * flag leaves the version unchanged.
     */
    public static String getOtaVersion() {
        String str;
        boolean z;
        boolean z2 = false;
        try {
            str = PatchUtils.getProperty("ro.build.version.ota", "");
        } catch (Exception e) {
            e.printStackTrace();
            str = "";
        }
        try {
            if (PatchUtils.getDebugBootFlag() == 1) {
                z2 = true;
            }
            z = z2;
        } catch (Exception e2) {
            e2.printStackTrace();
            z = false;
        }
        if (z && str != null && str.contains("PDTTest")) {
            str = str.replace("PDTTest", "");
        }
        return str;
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
