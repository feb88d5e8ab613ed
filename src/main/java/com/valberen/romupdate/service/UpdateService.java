/*
 * Keeps a device's downloadable configuration entries in sync with a server and a preset bundle,
 * storing each entry as a row in a content-provider table keyed by filter name. On a normal start,
 * RomUpdateFilterTask runs in this order: clean duplicate rows, resend stored results, query the
 * server, download and check a zip, unzip it into a private folder, patch entries, and write the
 * rows back. It then reports outcomes and broadcasts the changed filter names. On the preset
 * start, RomUpdatePreromTask decrypts and verifies a bundled archive and feeds it through the same
 * database writer. Both tasks share one UpgradeResult, whose error key also carries messages
 * between the check, patch and write steps, and each task's onPostExecute resets it.
 */
package com.valberen.romupdate.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RecoverySystem;
import android.text.TextUtils;
import android.util.Xml;

import com.valberen.romupdate.UpdateApplication;
import com.valberen.romupdate.utils.AppFeatureCache;
import com.valberen.romupdate.utils.DeviceInfoUtils;
import com.valberen.romupdate.utils.HttpUtils;
import com.valberen.romupdate.utils.PatchUtils;
import com.valberen.romupdate.utils.PreferenceUtils;
import com.valberen.romupdate.utils.RomUpdateUtils;
import com.valberen.romupdate.utils.RusLogger;
import com.valberen.romupdate.utils.TimeUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import tempres.AesResourceDecryptor;
import provider.UpdateListTable;

/**
 * Started service only: onBind returns null, and each start hands work to an AsyncTask so that
 * network, file and database work runs off the main thread.
 */
public class UpdateService extends Service {

    /**
     * Set to this instance in onCreate; every helper reaches the context and content resolver
     * through it, so nothing may run before onCreate.
     */
    private UpdateService mService;
    /**
     * Result report built up during a task and reset in each task's onPostExecute. Its mErrorKey
     * also carries detail from the md5 checks to the code that called them.
     */
    private UpgradeResult mUpgradeResult;
    /**
     * Raised before each task starts and lowered in that task's onPostExecute.
     */
    private int mRunningTasks;
    /**
     * Archive digest read from a zip_md5 element by parseFilterInfos; the preset task compares
     * each inner zip's md5 to it.
     */
    private String mZipMd5;
    /**
     * Read from the force_update extra on each start. When true it skips the 20-minute start
     * throttle and leaves the saved check time unchanged at query and download.
     */
    private boolean mForceUpdate;
    /**
     * Set by the post-update start action and cleared by the filter task only after the Wi-Fi size
     * check passes, so a run blocked by that check leaves it set.
     */
    private boolean mPostRomUpdate;

    /**
     * Server reply to the update query, filled by Gson from JSON. The msg field decides between
     * waiting, doing nothing and downloading.
     */
    public static class Response {

        @SerializedName("size")
        public String mSize;

        @SerializedName("url")
        public String mUrl;

        /**
         * Not serialized. It holds the downloaded zip bytes only after downloadPackage has checked
         * the status code and md5.
         */
        public byte[] mRar;

        @SerializedName("zipMd5")
        public String mZipMd5;

        @SerializedName("infos")
        public List<NewFilterInfo> mInfos = new ArrayList<>();

        // server message, e.g. "wait to zip" or "no new version"
        @SerializedName("msg")
        public String mMsg;

        /**
         * Optional check-cycle strategy; saveServerCheckCycleData stores it only when its version
         * string differs from the saved one.
         */
        @SerializedName("decentralizeData")
        public DecentralizeData decentralizeData;

        private void addToAvoidFindBugs() {
            RusLogger.logDebug("size: " + mSize + ", url: " + mUrl + ", zipMd5: " + mZipMd5 + ", msg: " + mMsg);
        }

        /**
         * Marks each server entry that already has a row in the table as an update rather than an
         * insert, and records the row's stored md5 as the old md5. Entries with no matching row
         * keep mIsInsert true. A failed query is logged, so every entry then stays an insert.
         */
        @SuppressLint("Range")
        public void fillInfosFromDataBase(Context context) {
            String[] projection = {"filterName", "md5"};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(UpdateListTable.CONTENT_URI, projection, null, null, null);
                String filterName = null;
                while (cursor != null && cursor.moveToNext()) {
                    filterName = cursor.getString(cursor.getColumnIndex("filterName"));
                    if (mInfos != null) {
                        for (NewFilterInfo info : mInfos) {
                            if (filterName != null && filterName.equals(info.mCode)) {
                                // Row and entry are matched by exact filter name. If the table
                                // somehow held two rows with one name, the later row's md5 would
                                // win, which is one reason duplicates are removed first.
                                info.mIsInsert = false;
                                info.mOldMd5 = cursor.getString(cursor.getColumnIndex("md5"));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                RusLogger.logDebugWithTag("UpdateService", "query db error when fill infos to response");
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * One config entry from the server JSON or from the preset infos.xml, plus flags that the
     * patch, check and write steps set and that the broadcasts later read.
     */
    public static class NewFilterInfo {

        @SerializedName("code")
        public String mCode;

        /**
         * Value written to the version column when neither the server nor infos.xml supplies one.
         */
        @SerializedName("version")
        public String mVersion = "197001010000";

        /**
         * "1" means a whole file and "0" means a patch against the stored content.
         * parseFilterInfos always sets "1".
         */
        @SerializedName("type")
        public String mType;

        @SerializedName("md5")
        public String mMd5;

        @SerializedName("fileName")
        public String mFileName;

        @SerializedName("isTxt")
        public String mIsTxt;

        @SerializedName("pkgNames")
        public List<String> mPkgNames = new ArrayList<>();

        @SerializedName("lastFileName")
        public String mLastFileName;

        /**
         * True until fillInfosFromDataBase finds an existing row. updateDatabase then chooses
         * insert (with isOpen 1) or update by filter name.
         */
        public boolean mIsInsert = true;

        // whether patch result success
        public boolean mIsPatchSucess = true;

        /**
         * Set by updateDatabase from the file read and md5 check. Broadcasts list only entries
         * where this and mIsPatchSucess are both true.
         */
        public boolean mIsChecked = false;

        /**
         * Md5 stored in the table before this update; it is null for new entries and goes into the
         * old md5 of both result reports.
         */
        public String mOldMd5 = null;
    }

    /**
     * Body of the update query, serialized by Gson. It sends device details and the filter name
     * and md5 of every stored row, so the server can decide what to send.
     */
    public static class ReqList {

        @SerializedName("imei")
        private String mImei;

        @SerializedName("otaVersion")
        private String mOtaVersion;

        @SerializedName("romVersion")
        private String mRomVersion;

        @SerializedName("productName")
        private String mProductName;

        @SerializedName("androidVersion")
        private String mAndroidVersion;

        @SerializedName("osVersion")
        private String mOSVersion;

        @SerializedName("time")
        private long mTime;

        @SerializedName("operator")
        private String mOperator;

        @SerializedName("mode")
        private String mMode;

        @SerializedName("type")
        private String mType;

        @SerializedName("nvCarrier")
        private String mNvCarrier;

        @SerializedName("registrationId")
        private String mRegistrationId;

        @SerializedName("infos")
        public List<FilterInfo> mInfos = new ArrayList<>();

        @SerializedName("version")
        private String mVersion = "4";

        @SerializedName("language")
        private String mLanguage; // language tag

        @SerializedName("decentra")
        private String mDecentra = "1";

        @SerializedName("strategyVersion")
        private String mStrategyVersion;

        private void addToAvoidFindBugs() {
            RusLogger.logDebug("version: " + mVersion + ", mProductName: " + mProductName + ", mOSVersion: " +
                    mOSVersion + ", mAndroidVersion: " + mAndroidVersion + ", mTime: " + mTime + ", mOperator: " +
                    mOperator + ", registraionId: " + mRegistrationId + ", language: " + mLanguage +
                    ", mode: " + mMode + ", type: " + mType + ", mNvCarrier: " + mNvCarrier);
        }

        /**
         * Fills every field from the device and preferences at call time, including the current
         * time and the full list of stored rows, so it is called once per query just before
         * serializing.
         */
        public void setRequestProperties(Context context) {
            mImei = DeviceInfoUtils.getDeviceGuid(context);
            mOtaVersion = DeviceInfoUtils.getOtaVersion();
            try {
                // When the log-limit feature is on, only a SHA-256 hex of the OTA version is
                // logged, not the raw value. A failure here is only printed and does not stop the
                // request.
                RusLogger.logDebugWithTag("UpdateService", AppFeatureCache.getInstance(context).isLogPrintLimit() ? "version = " + RomUpdateUtils.sha256Hex(mOtaVersion) : "OTA version = " + mOtaVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mProductName = DeviceInfoUtils.getProductName();
            mOSVersion = DeviceInfoUtils.getOsVersion(context);
            mAndroidVersion = DeviceInfoUtils.getAndroidVersion();
            mRomVersion = DeviceInfoUtils.getRomDisplayId();
            mTime = System.currentTimeMillis();
            mOperator = DeviceInfoUtils.getPipelineCarrier();
            mRegistrationId = PreferenceUtils.getStringPref(context, "pref.register_id", "UNKNOWN");
            mType = "0";
            mMode = DeviceInfoUtils.getOtaTestFlag();
            mLanguage = Locale.getDefault().toLanguageTag();
            mNvCarrier = DeviceInfoUtils.getNvCarrier();
            // Reads the table now. A failed query leaves the infos list empty, and the server then
            // sees the device as having no configs.
            setInfos(context);

            mStrategyVersion = PreferenceUtils.getStringPref(context, "check_cycle_strategy_version", null);
        }

        /**
         * Appends one FilterInfo per table row in cursor order. Duplicate names, if any, are sent
         * as they are.
         */
        @SuppressLint("Range")
        private void setInfos(Context context) {
            String[] projection = {"filterName", "md5"};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(UpdateListTable.CONTENT_URI, projection, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    FilterInfo info = new FilterInfo();
                    info.setCode(cursor.getString(cursor.getColumnIndex("filterName")));
                    info.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
                    mInfos.add(info);
                }
            } catch (Exception e) {
                RusLogger.logError("UpdateService", "database error" + e);
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        public void setType(String type) {
            this.mType = type;
        }
    }

    /**
     * Filter name and md5 pair sent in the query for each stored row.
     */
    public static class FilterInfo {

        @SerializedName("code")
        private String mCode;

        @SerializedName("md5")
        private String mMd5;

        public String getCode() {
            return mCode;
        }

        public String getMd5() {
            return mMd5;
        }

        public void setCode(String code) {
            this.mCode = code;
        }

        public void setMd5(String md5) {
            this.mMd5 = md5;
        }
    }

    /**
     * Full copy of one table row, used only to rebuild the table when duplicates are removed.
     */
    public static class DBRow {
        public String mName;
        public String mVersion;
        public String mXml;
        public int mIsOpen;
        public byte[] mBinary;
        public String mMd5;
    }

    /**
     * Outcome report uploaded after an update. Its infos list is built in the same order as the
     * response entries, so index i in both lists refers to the same config.
     */
    public static class UpgradeResult {

        @SerializedName("imei")
        private String mImei;

        @SerializedName("otaVersion")
        private String mOtaVersion;

        @SerializedName("romVersion")
        private String mRomVersion;

        @SerializedName("productName")
        private String mProductName;

        @SerializedName("androidVersion")
        private String mAndroidVersion;

        @SerializedName("osVersion")
        private String mOSVersion;

        @SerializedName("time")
        private long mTime;

        @SerializedName("operator")
        private String mOperator;

        @SerializedName("size")
        private String mSize;

        @SerializedName("nvCarrier")
        private String mNvCarrier;

        @SerializedName("infos")
        public List<UpgradeInfo> mInfos = new ArrayList<>();

        @SerializedName("version")
        private String mVersion = "4";

        // 1 for success, 0 for error; pre_rom results are offset by 2
        @SerializedName("result")
        private int mResult = 1;

        // if result == 0
        // bit(0) for database update error (writing file, writing database, check md5)
        // bit(1) for patch error
        // bit(2) for zip error (download zip file, zip file vertification)
        // bit(3) for pre_rom error
        @SerializedName("errorType")
        private int mErrorType = 0;

        @SerializedName("errorKey")
        private String mErrorKey = "default_error_key";

        private void addToAvoidFindBugs() {
            RusLogger.logDebug("version: " + mVersion + ", mProductName: " + mProductName + ", mOSVersion: " +
                    mOSVersion + ", mAndroidVersion: " + mAndroidVersion + ", mTime: " + mTime + ", mOperator: " +
                    mOperator + ", result: " + mResult + ", errorType: " + mErrorType + ", errorKey: " + mErrorKey + ", mNvCarrier: " + mNvCarrier);
        }

        /**
         * Creates one UpgradeInfo per response entry, in order, and appends it to the existing
         * list. Type "1" maps to ALL, "0" to PATCH, and any other type leaves patchType null. A
         * null response or entry list adds nothing.
         */
        private void setInfos(Response response) {
            if (response != null && response.mInfos != null) {
                mSize = response.mSize;
                UpgradeInfo info;
                for (NewFilterInfo fi : response.mInfos) {
                    info = new UpgradeInfo();
                    info.setCode(fi.mCode);
                    info.setNewMd5(fi.mMd5);
                    info.setOldMd5(fi.mOldMd5);
                    if ("1".equals(fi.mType)) {
                        info.setmPatchType("ALL");
                    } else if ("0".equals(fi.mType)) {
                        info.setmPatchType("PATCH");
                    }
                    mInfos.add(info);
                }
            }
        }

        public void clearInfos() {
            mInfos.clear();
        }

        /**
         * Fills device fields and the timestamp, then appends the response's entries. A second
         * call with a non-empty response would append the entries again, so the lists line up only
         * when entries are added once per run.
         */
        public void setProperties(Context context, Response response) {
            mImei = DeviceInfoUtils.getDeviceGuid(context);
            mOtaVersion = DeviceInfoUtils.getOtaVersion();
            try {
                RusLogger.logDebugWithTag("UpdateService", AppFeatureCache.getInstance(context).isLogPrintLimit() ? "version = " + RomUpdateUtils.sha256Hex(mOtaVersion) : "OTA version = " + mOtaVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mProductName = DeviceInfoUtils.getProductName();
            mOSVersion = DeviceInfoUtils.getOsVersion(context);
            mAndroidVersion = DeviceInfoUtils.getAndroidVersion();
            mRomVersion = DeviceInfoUtils.getRomDisplayId();
            mOperator = DeviceInfoUtils.getPipelineCarrier();
            mTime = System.currentTimeMillis();
            mNvCarrier = DeviceInfoUtils.getNvCarrier();
            setInfos(response);
        }

        public void setResult(int result) {
            this.mResult = result;
        }

        public void setErrorType(int errorType) {
            this.mErrorType = errorType;
        }

        public void setErrorKey(String errorKey) {
            this.mErrorKey = errorKey;
        }
    }

    /**
     * Per-config outcome inside UpgradeResult. applyPatches sets errorType 2, updateDatabase sets
     * errorType 1, and the pre-ROM path adds 2 to result.
     */
    public static class UpgradeInfo {

        @SerializedName("code")
        private String mCode;

        @SerializedName("oldMd5")
        private String mOldMd5;

        @SerializedName("newMd5")
        private String mNewMd5;

        // 1 for success
        // 0 for error
        @SerializedName("result")
        private int mResult = 1;

        // if result == 0
        // bit(0) for database update error (writing file, writing database, check md5)
        // bit(1) for patch error
        @SerializedName("errorType")
        private int mErrorType = 0;

        @SerializedName("errorKey")
        private String mErrorKey = "default_error_key";

        @SerializedName("patchType")
        private String mPatchType;

        private void addToAvoidFindBugs() {
            RusLogger.logDebug("code: " + mCode + ", oldMd5: " + mOldMd5 + ", newMd5: " + mNewMd5 + ", errorType: " +
                    mErrorType + ", errorKey: " + mErrorKey + ", patchType: " + mPatchType);
        }

        public void setResult(int result) {
            this.mResult = result;
        }

        public void setErrorType(int errorType) {
            this.mErrorType = errorType;
        }

        public void setErrorKey(String errorKey) {
            this.mErrorKey = errorKey;
        }

        public void setCode(String code) {
            this.mCode = code;
        }

        public void setOldMd5(String oldMd5) {
            this.mOldMd5 = oldMd5;
        }

        public void setNewMd5(String newMd5) {
            this.mNewMd5 = newMd5;
        }

        public void setmPatchType(String mPatchType) {
            this.mPatchType = mPatchType;
        }
    }

    /**
     * Report uploaded after a zip is downloaded and checked. It lists each config's old and new
     * md5.
     */
    public static class DownResult {
        @SerializedName("imei")
        private String mImei;

        @SerializedName("otaVersion")
        private String mOtaVersion;

        @SerializedName("romVersion")
        private String mRomVersion;

        @SerializedName("productName")
        private String mProductName;

        @SerializedName("androidVersion")
        private String mAndroidVersion;

        @SerializedName("osVersion")
        private String mOSVersion;

        @SerializedName("time")
        private long mTime;

        @SerializedName("operator")
        private String mOperator;

        @SerializedName("size")
        private String mSize;

        @SerializedName("nvCarrier")
        private String mNvCarrier;

        // downloaded file MD5
        @SerializedName("infos")
        public List<DownInfo> mInfos = new ArrayList<>();

        @SerializedName("version")
        private String mVersion = "4";

        private void addToAvoidFindBugs() {
            RusLogger.logDebug("version: " + mVersion + ", mProductName: " + mProductName + ", mOSVersion: " + mOSVersion +
                    ", mAndroidVersion: " + mAndroidVersion + ", mTime: " + mTime + ", mOperator: " + mOperator + ", mNvCarrier: " + mNvCarrier);
        }

        /**
         * Unlike UpgradeResult.setInfos, this loop has no null guard, so response.mInfos must not
         * be null here.
         */
        private void setInfos(Response response) {
            mSize = response.mSize;
            DownInfo info;
            for (NewFilterInfo fi : response.mInfos) {
                info = new DownInfo();
                info.setCode(fi.mCode);
                info.setNewMd5(fi.mMd5);
                info.setOldMd5(fi.mOldMd5);
                mInfos.add(info);
            }
        }

        public void setProperties(Context context, Response response) {
            mImei = DeviceInfoUtils.getDeviceGuid(context);
            mOtaVersion = DeviceInfoUtils.getOtaVersion();
            try {
                RusLogger.logDebugWithTag("UpdateService", AppFeatureCache.getInstance(context).isLogPrintLimit() ? "version = " + RomUpdateUtils.sha256Hex(mOtaVersion) : "OTA version = " + mOtaVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mProductName = DeviceInfoUtils.getProductName();
            mOSVersion = DeviceInfoUtils.getOsVersion(context);
            mAndroidVersion = DeviceInfoUtils.getAndroidVersion();
            mRomVersion = DeviceInfoUtils.getRomDisplayId();
            mOperator = DeviceInfoUtils.getPipelineCarrier();
            mTime = System.currentTimeMillis();
            mNvCarrier = DeviceInfoUtils.getNvCarrier();
            setInfos(response);
        }
    }

    public static class DownInfo {
        @SerializedName("oldMd5")
        private String mOldMd5;

        @SerializedName("newMd5")
        private String mNewMd5;

        @SerializedName("code")
        private String mCode;

        private void addToAvoidFindBugs() {
            RusLogger.logDebug("mCode: " + mCode + ", mOldMd5: " + mOldMd5 + ", mNewMd5: " + mNewMd5);
        }

        public void setOldMd5(String oldMd5) {
            this.mOldMd5 = oldMd5;
        }

        public void setNewMd5(String newMd5) {
            this.mNewMd5 = newMd5;
        }

        public void setCode(String code) {
            this.mCode = code;
        }
    }

    /**
     * Server-set check schedule: an offset, a round and a strategy version string. Only the
     * version is compared to decide whether to store the others.
     */
    public static class DecentralizeData {
        @SerializedName("offset")
        public long mOffset;

        @SerializedName("round")
        public long mRound;

        @SerializedName("strategyVersion")
        public String mVer;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("DecentralizeData{");
            sb.append("mOffset=").append(mOffset);
            sb.append(", mRound=").append(mRound);
            sb.append(", mVer='").append(mVer).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Creates the single shared result report that both tasks fill and reset.
     */
    @Override
    public final void onCreate() {
        RusLogger.logDebugWithTag("UpdateService", "updateservice oncreate");
        mService = this;
        mRunningTasks = 0;
        mUpgradeResult = new UpgradeResult();
    }

    /**
     * Chooses one of three paths from the intent action. The OTA action rebroadcasts stored
     * configs at once, the pre-ROM action imports the preset bundle, and anything else, including
     * a null intent, queries the server. Each call returns START_NOT_STICKY, so the system does
     * not restart the service with a null intent after it is killed.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        TimeUtils.notifyApplication(mService);
        if (intent != null) {
            mForceUpdate = intent.getBooleanExtra("force_update", false);
            RusLogger.logDebugWithTag("UpdateService", "onStartCommand action:" + intent.getAction());
        }
        if (intent != null && "oplus.intent.action.RUS_OTA_UPGRADE_WORK".equals(intent.getAction())) {
            /* send broadcast when ota updated */
            sendBroadcastAfterOta(mService);
        } else if (intent != null && "com.valberen.romupdate.pre_romupdate".equals(intent.getAction())) {

            // The counter and protect info are set before the task is launched; the task's
            // onPostExecute undoes both.
            mRunningTasks++;
            UpdateApplication.addProtectInfo(mService, "RomUpdatePreromTask");
            new RomUpdatePreromTask().execute();
        } else {
            String queryMode = "";
            if (intent != null) {
                queryMode = intent.getStringExtra("query_mode");
            }
            // An intent with no query_mode extra, or no intent at all, sends the mode "unknown" to
            // the server.
            if(TextUtils.isEmpty(queryMode)) {
                queryMode = "unknown";
            }
            // The post-update action overrides any given query_mode with "pre_post" and turns on
            // the Wi-Fi size limit for this run.
            if (intent != null && "com.valberen.romupdate.post_romupdate".equals(intent.getAction())) {
                mPostRomUpdate = true;
                queryMode = "pre_post";
            }
            // Throttle for ordinary starts: a start within 1,200,000 ms (20 minutes) of the last
            // one is dropped. Example: starts at minute 0 and minute 15 give 15 minutes, which is
            // at most 20, so the second returns.
            if (!mForceUpdate && !mPostRomUpdate) {
                Context context = mService;
                // The stored time is read before it is overwritten. A missing preference is read
                // through getLongPref, so the first start depends on that helper's default value.
                boolean tooQuick = System.currentTimeMillis() - PreferenceUtils.getLongPref(context, "pref.rom_update_filter_task_time") <= 1200000L;
                // The time is saved even when the start is rejected, so each rejected start moves
                // the 20-minute window forward.
                PreferenceUtils.setLongPref(context, "pref.rom_update_filter_task_time", System.currentTimeMillis());
                if (tooQuick) {
                    RusLogger.logDebugWithTag("UpdateService", "change too frequent while not force! return in a interval");
                    return START_NOT_STICKY;
                }
            }
            mRunningTasks++;
            UpdateApplication.addProtectInfo(mService, "RomUpdateFilterTask");
            new RomUpdateFilterTask().execute(queryMode);
        }
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    // Re-announce every config stored in the database after an OTA upgrade
    @SuppressLint("Range")
    private static void sendBroadcastAfterOta(Context context) {
        // Collects every filter name in the table. A query failure leaves the list empty, and then
        // nothing is sent, though the success line is still logged.
        String[] projection = {"filterName"};
        ArrayList<String> configList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(UpdateListTable.CONTENT_URI, projection, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                configList.add(cursor.getString(cursor.getColumnIndex("filterName")));
            }
        } catch (Exception e) {
            RusLogger.logDebugWithTag("Utils", "query db error in update receiver");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Sends the same list under two action names so receivers registered for either one get
        // it. FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at run time,
        // and the permission argument limits it to holders of that permission.
        if (!configList.isEmpty()) {
            Intent intent = new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
            intent.putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST", configList);
            intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
            Intent altIntent = new Intent("oppo.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
            altIntent.putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST", configList);
            altIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            context.sendBroadcast(altIntent, "oplus.permission.OPLUS_COMPONENT_SAFE");
        }
        RusLogger.logInfo("Utils", "send broadcast success after ota");
    }

    // Stores the server's check cycle strategy; returns true when a new version was saved
    private static boolean saveServerCheckCycleData(Context context, DecentralizeData decentralizeData) {
        // Rule: the three check-cycle preferences are written only when the strategy version
        // differs from the saved one, and the caller resets alarms only when this returns true.
        try {
            String curVer = PreferenceUtils.getStringPref(context, "check_cycle_strategy_version", null);
            RusLogger.logDebugWithTag("Utils", "decentralizeData=" + decentralizeData + ", curVer=" + curVer);
            // A null mVer throws here. The catch then removes all three check-cycle preferences
            // and returns false, so a broken strategy leaves no partial values behind.
            if (!decentralizeData.mVer.equals(curVer)) {
                RusLogger.logDebugWithTag("Utils", "saveServerCheckCycleData: update cycle check");
                PreferenceUtils.setStringPref(context, "check_cycle_strategy_version", decentralizeData.mVer);
                PreferenceUtils.setLongPref(context, "check_cycle_offset", decentralizeData.mOffset);
                PreferenceUtils.setLongPref(context, "check_cycle_round", decentralizeData.mRound);
                return true;
            }
            RusLogger.logDebugWithTag("Utils", "save ver, not update");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            RusLogger.logError("Utils", "saveServerCheckCycleData: " + e.getMessage());
            PreferenceUtils.removePrefEntry(context, "check_cycle_strategy_version");
            PreferenceUtils.removePrefEntry(context, "check_cycle_offset");
            PreferenceUtils.removePrefEntry(context, "check_cycle_round");
            return false;
        }
    }

    /**
     * Removes every row whose filter name equals code. Failures are logged and not reported, so
     * callers cannot tell whether the row is gone.
     */
    private void deleteDatabaseItem(String code) {
        String[] filterName = {code};
        try {
            mService.getContentResolver().delete(UpdateListTable.CONTENT_URI, "filterName=?", filterName);
        } catch (Exception e) {
            RusLogger.logDebugWithTag("UpdateService", "delete database item error during deleteDatabaseItem");
            e.printStackTrace();
        }

    }

    /**
     * Reads the whole table into a map keyed by filter name, so the last row read for each name is
     * the one kept. If the row count and the map size differ, the table is cleared and one row per
     * name is inserted again.
     */
    @SuppressLint("Range")
    private static void dedupeDatabaseRows(UpdateService service) {
        String[] projection = {"filterName",
                "isOpen", "version", "xml",
                "binary", "md5"};
        int cursorCount = 0;
        int mapCount = 0;
        boolean queryFail = false;
        Cursor cursor = null;
        Map<String, DBRow> hashMap = new HashMap<>();
        try {
            cursor = service.mService.getContentResolver().query(UpdateListTable.CONTENT_URI, projection, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                cursorCount++;
                DBRow row = new DBRow();
                row.mName = cursor.getString(cursor.getColumnIndex("filterName"));
                row.mVersion = cursor.getString(cursor.getColumnIndex("version"));
                row.mXml = cursor.getString(cursor.getColumnIndex("xml"));
                row.mIsOpen = cursor.getInt(cursor.getColumnIndex("isOpen"));
                row.mBinary = cursor.getBlob(cursor.getColumnIndex("binary"));
                row.mMd5 = cursor.getString(cursor.getColumnIndex("md5"));
                // A null filter name is also a valid HashMap key, so all rows with a null name
                // collapse into one entry.
                hashMap.put(row.mName, row);
            }
        } catch (Exception e) {
            RusLogger.logDebugWithTag("UpdateService", "query db error when removing duplicated rows");
            e.printStackTrace();
            queryFail = true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Example: 6 rows where two share a name give cursorCount 6 and mapCount 5, so the table
        // is rebuilt with 5 rows. Equal counts leave the table untouched.
        mapCount = hashMap.size();
        RusLogger.logDebugWithTag("UpdateService", "parseDb while cursorCount:" + cursorCount + " mapCount:" + mapCount);
        // cursorCount != mapCount means we have duplicated rows or invalid data
        if (cursorCount != mapCount && !queryFail) {
            // The rebuild runs only if the read finished, so a half-read table is never used to
            // replace the full one.
            try {
                // Delete-all comes before the inserts. If an insert throws partway, the remaining
                // rows are lost, because the catch only logs.
                service.mService.getContentResolver().delete(UpdateListTable.CONTENT_URI, null, null);
                ContentValues seq = new ContentValues();
                seq.put("seq", 0);
                Iterator iterator = hashMap.entrySet().iterator();
                ContentValues values = new ContentValues();
                // One ContentValues object is reused and cleared after each insert so that no
                // column from the previous row carries over.
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    DBRow row = (DBRow) entry.getValue();
                    values.put("filterName", row.mName);
                    values.put("version", row.mVersion);
                    values.put("isOpen", row.mIsOpen);
                    values.put("xml", row.mXml);
                    values.put("binary", row.mBinary);
                    values.put("md5", row.mMd5);
                    service.mService.getContentResolver().insert(UpdateListTable.CONTENT_URI, values);
                    values.clear();
                }
            } catch (Exception e) {
                RusLogger.logDebugWithTag("UpdateService", "delete db data error");
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks that the stored xml for a filter still matches its stored md5. It returns false only
     * when a row exists and either value is missing or they differ; in that case it puts the
     * computed md5 (or "null") into the shared error key. No row, or a failed query, returns true.
     */
    @SuppressLint("Range")
    private boolean checkDbItemMd5(String filterName) {
        String[] projection = {"xml", "md5"};
        String selection = "filterName=?";
        String[] selectionArgs = {filterName};
        String xml = null;
        String storedMd5 = null;
        String calMd5 = null;
        Cursor cursor = null;

        try {
            cursor = mService.getContentResolver().query(UpdateListTable.CONTENT_URI, projection, selection, selectionArgs, null);
            // Only the first matching row is checked, which relies on the table holding one row
            // per filter name.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                xml = cursor.getString(cursor.getColumnIndex("xml"));
                storedMd5 = cursor.getString(cursor.getColumnIndex("md5"));
                try {
                    if (xml != null) {
                        calMd5 = RomUpdateUtils.md5Hex(xml.getBytes("utf-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    RusLogger.logDebugWithTag("Utils", "encoding wong in calBufMd5");
                    e.printStackTrace();
                }
                // A row that stores only binary content has a null xml and therefore fails here,
                // so callers call this only for text entries.
                if (xml == null || storedMd5 == null || !storedMd5.equals(calMd5)) {
                    mUpgradeResult.mErrorKey = "" + calMd5;
                    return false;
                }
            }
        } catch (Exception e) {
            RusLogger.logDebugWithTag("UpdateService", "query error when check old database item");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached both after a matching check and when nothing could be checked; callers delete
        // the row only on false.
        return true;
    }

    /**
     * Writes each checked entry to the table and reports per-entry failure through
     * upgradeInfos[i]. It returns false if any entry failed. The two lists must be index-aligned
     * and upgradeInfos must be at least as long as infos. Entries already marked failed by
     * applyPatches are skipped, and their rows are not touched.
     */
    @SuppressLint("Range")
    private boolean updateDatabase(List<NewFilterInfo> infos, List<UpgradeInfo> upgradeInfos) {
        ContentValues values;
        boolean isSuccess = true;
        for (int i = 0; i < infos.size(); i++) {
            NewFilterInfo info = infos.get(i);
            UpgradeInfo upgradeInfo = upgradeInfos.get(i);
            // Skipping on result != 1 keeps a patch failure from being overwritten with errorType
            // 1 and its error key.
            if (upgradeInfo.mResult != 1) {
                continue;
            }
            values = new ContentValues();
            // an empty entry counts as done
            boolean isChecked = true;

            // A null entry leaves isChecked true and counts as success with nothing written.
            if (info != null) {
                isChecked = false;
                FileInputStream fis = null;
                FileInputStream freqFis = null;
                byte[] fileBuf = null;
                String xml = null;
                try {
                    // Patch-type entries are read from the "_new" file that applyPatches produced.
                    // This changes mFileName on the shared entry itself, so calling this method
                    // twice on one list would look for a "_new_new" file.
                    if ("0".equals(info.mType)) {
                        info.mFileName = info.mFileName + "_new";
                    }
                    File file = new File(getUpdateDir(), info.mFileName);
                    // Names are rejected if their canonical path leaves the update folder. The
                    // FileNotFoundException thrown here is handled like a missing file.
                    if (!isInUpdateDir(file)) {
                        throw new FileNotFoundException(info.mFileName);
                    }
                    fis = new FileInputStream(file);
                    int available = fis.available();
                    fileBuf = new byte[available];
                    // The whole file must be read in one call and its md5 must equal the server's
                    // value. A short read counts as a failed check just like a wrong digest.
                    boolean checkSuccess = available == fis.read(fileBuf) && checkFileMd5(fileBuf, info);
                    info.mIsChecked = checkSuccess;
                    if (checkSuccess) {
                        // specially poccessing for  frequency config filter
                        if ("sys_romupdate_frequency_config".equals(info.mCode)) {
                            // The frequency entry is opened a second time for parsing while its
                            // bytes also go into the table like any other entry.
                            File freqFile = new File(getUpdateDir(), info.mFileName);
                            freqFis = new FileInputStream(freqFile);
                            parseFrequencyConfig(freqFis);
                        }
                        // Any mIsTxt value other than "0", including null, is treated as text and
                        // decoded as UTF-8 for the xml column.
                        if (!"0".equals(info.mIsTxt)) {
                            xml = new String(fileBuf, "UTF-8");
                        }
                        isChecked = true;
                    } else {
                        String error = "check md5 failed, calMd5 is: " + mUpgradeResult.mErrorKey;
                        RusLogger.logDebugWithTag("UpdateService", info.mCode + " : " + error);
                        // On a failed check of a text entry, the row already stored for it is
                        // tested too, and it is removed if its own md5 no longer matches. A failed
                        // new file therefore cannot leave a corrupt old row in place.
                        if (!"0".equals(info.mIsTxt)) {
                            if (!checkDbItemMd5(info.mCode)) {
                                deleteDatabaseItem(info.mCode);
                                RusLogger.logDebugWithTag("UpdateService", "delete " + info.mCode + " from database");
                            }
                        }
                        // The error text is built from the error key before checkDbItemMd5 may
                        // overwrite it, and it is then written back so the failure branch below
                        // reports it.
                        mUpgradeResult.mErrorKey = error;
                    }
                } catch (FileNotFoundException e) {
                    RusLogger.logDebugWithTag("UpdateService", "file not found  " + info.mCode + "  " + info.mFileName);
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    RusLogger.logError("UpdateService", "exception: " + info.mCode + " enceding error");
                    e.printStackTrace();
                } catch (IOException e) {
                    RusLogger.logDebugWithTag("UpdateService", "exception: " + info.mCode);
                    e.printStackTrace();
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                        if (freqFis != null) {
                            freqFis.close();
                        }
                    } catch (IOException e) {
                        RusLogger.logDebugWithTag("UpdateService", "fis close exception " + e);
                        e.printStackTrace();
                    }
                }
                // Nothing is written unless the file passed its check and any patch step
                // succeeded. A failed patch leaves isChecked true, but the entry was already
                // skipped at the top of the loop.
                if (isChecked && info.mIsPatchSucess) {
                    String[] whereArgs = {info.mCode};
                    boolean success = true;
                    values.put("version", info.mVersion);
                    values.put("md5", info.mMd5);
                    values.put("filterName", info.mCode);
                    // Binary entries fill only the binary column and text entries only the xml
                    // column, so an update leaves the other column as it was.
                    if ("0".equals(info.mIsTxt)) {
                        values.put("binary", fileBuf);
                    } else {
                        values.put("xml", xml);
                    }

                    // Inserts set isOpen to 1; updates leave the existing isOpen value untouched.
                    if (info.mIsInsert) {
                        values.put("isOpen", 1);
                        try {
                            mService.getContentResolver().insert(UpdateListTable.CONTENT_URI, values);
                        } catch (Exception e) {
                            RusLogger.logDebugWithTag("UpdateService", "insert databases error " + info.mCode);
                            mUpgradeResult.mErrorKey = "insert databases error ";
                            e.printStackTrace();
                            success = false;
                        }
                    } else {
                        try {
                            mService.getContentResolver().update(UpdateListTable.CONTENT_URI, values,
                                    "filterName=?", whereArgs);
                        } catch (Exception e) {
                            RusLogger.logDebugWithTag("UpdateService", "update databases error " + info.mCode);
                            mUpgradeResult.mErrorKey = "update databases error ";
                            e.printStackTrace();
                            success = false;
                        }
                    }

                    // Read-back check: the row is fetched again and compared to the file bytes. A
                    // row with neither column set, a binary column that differs, or an xml column
                    // that differs from the UTF-8 decoding of the file marks the write as bad, and
                    // the row is deleted.
                    if (success) {
                        String filterName = info.mCode;
                        boolean dbReadable = true;
                        String[] projection = {"xml", "binary"};
                        String selection = "filterName=?";
                        String[] selectionArgs = {filterName};
                        Cursor cursor = null;
                        try {
                            cursor = mService.getContentResolver().query(UpdateListTable.CONTENT_URI, projection, selection, selectionArgs, null);
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                String cmpXml = cursor.getString(cursor.getColumnIndex("xml"));
                                byte[] cmpBinary = cursor.getBlob(cursor.getColumnIndex("binary"));
                                // If the query finds no row, dbReadable stays true. Only a found
                                // row that differs, or a query exception, fails this check.
                                if (cmpXml == null && cmpBinary == null) {
                                    dbReadable = false;
                                } else if (cmpBinary != null && !Arrays.equals(cmpBinary, fileBuf)) {
                                    dbReadable = false;
                                } else {
                                    String newXml = new String(fileBuf, "utf-8");
                                    if (cmpXml != null && !cmpXml.equals(newXml)) {
                                        dbReadable = false;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            RusLogger.logDebugWithTag("UpdateService", "query error when check new database item");
                            e.printStackTrace();
                            dbReadable = false;
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        // A mismatching row is deleted instead of left in place, so the table
                        // never holds content that differs from the checked file.
                        if (!dbReadable) {
                            mUpgradeResult.mErrorKey = "new xml not match file content in database";
                            String error = mUpgradeResult.mErrorKey;
                            deleteDatabaseItem(info.mCode);
                            RusLogger.logDebugWithTag("UpdateService", error);
                            RusLogger.logDebugWithTag("UpdateService", "delete " + info.mCode + " from database");
                            success = false;
                        }
                    }
                    if (!success) {
                        isChecked = false;
                    }
                }
            }
            // Every failure path meets here: the entry gets result 0, errorType bit 1 and the last
            // error key. The shared key is then reset so the next entry starts clean.
            if (!isChecked) {
                String error = mUpgradeResult.mErrorKey;
                upgradeInfo.setResult(0);
                upgradeInfo.setErrorType(1);
                upgradeInfo.setErrorKey(error);
                mUpgradeResult.mErrorKey = "default_error_key";
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    /**
     * Patches each "0"-type entry that has a last file name, using the old content that
     * gererateFileLists exports from the table, and marks mIsPatchSucess. A failure sets result 0
     * and errorType 2 on the matching UpgradeInfo and may remove the stored row. It returns false
     * if any patch failed.
     */
    @SuppressLint("Range")
    private boolean applyPatches(List<NewFilterInfo> infos, List<UpgradeInfo> upgradeInfos) {
        boolean isSuccess = true;
        String errorKey;
        // Must run first: it writes each patch entry's stored xml to a file named after its filter
        // code, which is the old-content input to the patch.
        gererateFileLists(infos);
        for (int i = 0; i < infos.size(); i++) {
            NewFilterInfo info = infos.get(i);
            // Whole-file entries and patch entries without a last file name keep mIsPatchSucess
            // true and are not touched here.
            if (info != null && "0".equals(info.mType) && info.mLastFileName != null) {
                boolean result = false;
                String filterName = info.mCode;
                String fileName = info.mFileName;

                // A missing name or any of the three paths resolving outside the update folder
                // counts as a failed patch without calling the patcher.
                if (fileName == null || filterName == null) {
                    result = false;
                } else if (!isInUpdateDir(new File(getUpdateDir(), filterName))
                        || !isInUpdateDir(new File(getUpdateDir(), fileName))
                        || !isInUpdateDir(new File(getUpdateDir(), fileName + "_new"))) {
                    result = false;
                } else {
                    File file = getUpdateDir();
                    String filePath = file.getAbsolutePath();
                    String fileNameNew = fileName + "_new";
                    try {
                        // The three paths are the exported old content, the "_new" output that
                        // updateDatabase later reads, and the downloaded patch file. An exception
                        // from the patcher leaves result false.
                        result = PatchUtils.applyPatch(filePath + File.separator + filterName,
                                filePath + File.separator + fileNameNew,
                                filePath + File.separator + fileName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    RusLogger.logDebugWithTag("UpdateService", "patch result=" + result +
                            ", -- " + filterName + ", " + fileNameNew + ", " + fileName);
                }
                // The flag is set on both outcomes because updateDatabase and all three broadcasts
                // test it.
                info.mIsPatchSucess = result;
                if (!result) {
                    RusLogger.logDebugWithTag("UpdateService", info.mCode + " patch error");
                    UpgradeInfo upgradeInfo = upgradeInfos.get(i);
                    errorKey = "patch error";
                    upgradeInfo.setResult(0);
                    upgradeInfo.setErrorType(2);

                    // Check if infos is exist in databases

                    String filterName2 = info.mCode;
                    String xmlInfo = null;
                    String[] projection = {"xml"};
                    String selection = "filterName=?";
                    String[] selectionArgs = {filterName2};
                    Cursor cursor = null;
                    try {
                        cursor = mService.getContentResolver().query(UpdateListTable.CONTENT_URI, projection, selection, selectionArgs, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            // Get xml string
                            xmlInfo = cursor.getString(cursor.getColumnIndex("xml"));
                        }
                    } catch (Exception e) {
                        RusLogger.logDebugWithTag("UpdateService", "query db xml content error");
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    // After a failed patch the stored row is checked. A row with no xml is
                    // deleted; otherwise the row is deleted only if its own md5 no longer matches,
                    // and the calculated md5 is appended to the error key. The error key is then
                    // reset so updateDatabase does not reuse it.
                    if (xmlInfo == null) {
                        deleteDatabaseItem(info.mCode);
                        RusLogger.logDebugWithTag("UpdateService", "delete " + info.mCode + " from db");
                        errorKey += ", it  returns null when read xml from db";
                    } else {
                        // Got xml string from database Check the md5 Is ok?
                        if (!checkDbItemMd5(info.mCode)) {
                            errorKey += ", calMd5: " + mUpgradeResult.mErrorKey;
                            mUpgradeResult.mErrorKey = "default_error_key";
                            deleteDatabaseItem(info.mCode);
                            RusLogger.logDebugWithTag("UpdateService", "delete " + info.mCode + " from db");
                        }
                    }
                    // The key grows as checks fail, for example "patch error, calMd5: " followed
                    // by the computed digest.
                    upgradeInfo.setErrorKey(errorKey);
                    isSuccess = false;
                }
            }
        }
        return isSuccess;
    }

    /**
     * For every row whose name matches a patch-type entry, writes the stored xml to a file in the
     * update folder named after the filter code. Rows with null xml are logged and produce no
     * file, so the patch for that entry fails later.
     */
    @SuppressLint("Range")
    private void gererateFileLists(List<NewFilterInfo> filterInfos) {
        String[] projection = {"filterName", "xml"};
        Cursor cursor = null;

        try {
            cursor = mService.getContentResolver().query(UpdateListTable.CONTENT_URI, projection, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String filterName = cursor.getString(cursor.getColumnIndex("filterName"));
                if (filterInfos != null) {
                    for (NewFilterInfo info : filterInfos) {
                        if (filterName != null && filterName.equals(info.mCode)) {
                            // Only patch entries need the old content on disk; whole-file entries
                            // replace the row directly.
                            if ("0".equals(info.mType)) {
                                String xmlInfo = cursor.getString(cursor.getColumnIndex("xml"));
                                if (xmlInfo == null) {
                                    RusLogger.logDebugWithTag("UpdateService", "acquire old xml from DB, result is null");
                                }

                                // The file name is the filter code, matching the first path
                                // applyPatches builds.
                                saveXmlFile(xmlInfo, info.mCode);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            RusLogger.logDebugWithTag("UpdateService", "exception occurs in gererateFileLists " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes xm as UTF-8 into the update folder under filename, replacing any existing file. Null
     * content returns before anything is opened.
     */
    private void saveXmlFile(String xm, String filename) {
        File xmlFile = new File(getDir("updatezip", MODE_PRIVATE), filename);
        if (null == xm) return;
        // A name whose canonical path leaves the update folder is refused and nothing is written.
        if (!isInUpdateDir(xmlFile)) {
            RusLogger.logDebugWithTag("UpdateService", "invalid file name when writing " + filename);
            return;
        }
        BufferedWriter bos = null;
        try {
            bos = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xmlFile), "UTF-8"));
            bos.write(xm, 0, xm.length());
        } catch (IOException e) {
            RusLogger.logDebugWithTag("UpdateService", "write file error occurs when writing " + filename);
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the query body from device details and stored rows, posts it in the given mode, and
     * returns the raw reply or null.
     */
    static String requestUpdateInfo(UpdateService service, String mode) {
        ReqList reqList = new ReqList();
        reqList.setRequestProperties(service.mService);
        String json = RomUpdateUtils.toJsonString(reqList);
        RomUpdateUtils.removeSensitiveFields(json);
        String path = PatchUtils.getQueryUpdatePath(service.mService);
        String str = HttpUtils.postToServer(service.mService, path, json, mode);
        // The last check time is recorded before the reply is known, so a failed request still
        // counts as a check unless this is a forced run.
        if (!service.mForceUpdate) {
            PreferenceUtils.saveFilterCheckTime(service.getApplicationContext(), System.currentTimeMillis());
        }
        //output the query update response
        if (str != null) {
            RomUpdateUtils.removeSensitiveFields(str);
        }
        return str;
    }

    /**
     * Parses the preset infos.xml into entries. Returns null when the input is empty, when any
     * android_version, os_version or ota_prefix element does not match the device, or when one of
     * the caught parse errors occurs. Each entry is kept only if it has a code_name and a
     * product_name in it matched the device. Every kept entry is whole-file type "1".
     */
    static List<NewFilterInfo> parseFilterInfos(UpdateService service, Context context, String response) {
        if (response == null || response.isEmpty()) {
            return null;
        }
        List<NewFilterInfo> infos = new ArrayList<>();
        NewFilterInfo info = new NewFilterInfo();
        try {
            int eventType;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
            // Moves to the root start tag, so the loop below sees only the root's descendants.
            parser.nextTag();
            boolean productMatch = false;
            do {
                eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String s = parser.getName();
                    // Side effect: the digest is stored on the service for the preset task's
                    // inner-zip check. A later zip_md5 element overwrites an earlier one.
                    if ("zip_md5".equals(s)) {
                        s = parser.nextText();
                        if (s == null) {
                            continue;
                        }
                        service.mZipMd5 = s;
                    } else if ("android_version".equals(s)) {
                        // Example: an android_version of "13" on a device that reports "13"
                        // continues; any other value rejects the whole document.
                        s = parser.nextText();
                        if (s != null && DeviceInfoUtils.getAndroidVersion().equals(s)) {
                            continue;
                        } else {
                            return null;
                        }
                    } else if ("os_version".equals(s)) {
                        // A prefix match, so an os_version of "V12" accepts any device OS version
                        // that begins with "V12".
                        s = parser.nextText();
                        if (s != null && DeviceInfoUtils.getOsVersion(context).startsWith(s)) {
                            continue;
                        } else {
                            return null;
                        }
                    } else if ("ota_prefix".equals(s)) {
                        s = parser.nextText();
                        if (s != null && DeviceInfoUtils.getOtaVersion().startsWith(s)) {
                            continue;
                        } else {
                            return null;
                        }
                    } else if ("product_name".equals(s)) {
                        // "ALL" matches every product. Otherwise the text is a comma-separated
                        // list, and the device product must equal one item exactly.
                        s = parser.nextText();
                        if (s == null || !s.equals("ALL")) {
                            // walk the comma separated product list until the device's product is found
                            String value = s;
                            String lastValue = null;
                            boolean found = false;
                            // Takes the text before the first comma as one item and keeps the
                            // rest. The final item, with no comma left, is compared on the last
                            // pass. Example: for "A,B,C" on product B, A is compared and then B,
                            // which matches.
                            while (value != null && value != "" && lastValue != value) {
                                int index = value.indexOf(',');
                                if (index > -1) {
                                    lastValue = value.substring(0, index);
                                } else {
                                    lastValue = value;
                                }
                                value = value.substring(index + 1);
                                if (lastValue != null && DeviceInfoUtils.getProductName().equals(lastValue)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                continue;
                            }
                        }
                        // The match flag belongs to the entry being collected and is cleared when
                        // the next code_info begins, so each entry needs its own matching
                        // product_name.
                        productMatch = true;
                    } else if ("code_name".equals(s)) {
                        s = parser.nextText();
                        if (s != null) {
                            info.mCode = s;
                        }
                    } else if ("code_md5".equals(s)) {
                        s = parser.nextText();
                        if (s != null) {
                            info.mMd5 = s;
                        }
                    } else if ("code_filename".equals(s)) {
                        s = parser.nextText();
                        if (s != null) {
                            info.mFileName = s;
                        }
                    } else if ("code_version".equals(s)) {
                        s = parser.nextText();
                        if (s != null) {
                            info.mVersion = s;
                        }
                    } else if ("code_is_text".equals(s)) {
                        s = parser.nextText();
                        if (s != null) {
                            info.mIsTxt = s;
                        }
                    } else if ("code_info".equals(s)) {
                        // A code_info start tag ends the previous entry: the fields gathered so
                        // far are saved if valid, and a fresh entry is started. The first
                        // code_info therefore flushes an empty entry, which has no code and is
                        // dropped.
                        info.mType = "1";
                        if (info.mCode != null && productMatch) {
                            infos.add(info);
                        }
                        info = new NewFilterInfo();
                        productMatch = false;
                    }
                }
            } while (eventType != XmlPullParser.END_DOCUMENT);
            // The last entry has no following code_info, so it is saved here at END_DOCUMENT under
            // the same rules.
            info.mType = "1";
            if (info.mCode != null && productMatch) {
                infos.add(info);
            }

            return infos;
        } catch (NullPointerException e) {
            RusLogger.logWarn("UpdateService", "failed parsing " + e);
        } catch (NumberFormatException e) {
            RusLogger.logWarn("UpdateService", "failed parsing " + e);
        } catch (XmlPullParserException e) {
            RusLogger.logWarn("UpdateService", "failed parsing " + e);
        } catch (IOException e) {
            RusLogger.logWarn("UpdateService", "failed parsing " + e);
        } catch (IndexOutOfBoundsException e) {
            RusLogger.logWarn("UpdateService", "failed parsing " + e);
        }
        // Reached only after one of the listed exceptions. Any other runtime exception passes to
        // the caller.
        return null;
    }

    /**
     * Compares the hex md5 of the whole buffer to the expected digest. On a mismatch the computed
     * digest goes into the shared error key. Null inputs return false and leave the key unchanged.
     */
    private boolean checkZipMd5(byte[] buf, String zipMd5) {
        if (buf == null || zipMd5 == null) {
            return false;
        }
        String strMd5 = RomUpdateUtils.md5Hex(buf);
        boolean result = zipMd5.equals(strMd5);
        RusLogger.logDebugWithTag("UpdateService", "zipMd5 is : " + zipMd5);
        RusLogger.logDebugWithTag("UpdateService", "calMd5 is : " + strMd5);
        if (!result) {
            mUpgradeResult.mErrorKey = "" + strMd5;
        }
        return result;
    }

    /**
     * Compares the hex md5 of buf to the entry's server md5. On a mismatch the computed digest
     * goes into the shared error key, where updateDatabase picks it up. An entry with no md5 fails
     * without touching the key.
     */
    private boolean checkFileMd5(byte[] buf, NewFilterInfo filterInfo) {
        if (filterInfo.mMd5 == null) {
            return false;
        }
        String strMd5 = RomUpdateUtils.md5Hex(buf);
        boolean result = filterInfo.mMd5.equals(strMd5);
        RusLogger.logDebugWithTag("UpdateService", "filetername: " + filterInfo.mCode + " romote md5: " + filterInfo.mMd5);
        RusLogger.logDebugWithTag("UpdateService", "filetername: " + filterInfo.mCode + " local  md5: " + strMd5);
        if (!result) {
            RusLogger.logError("UpdateService", "code: " + filterInfo.mCode + " md5 check failed! remote: " + filterInfo.mMd5 + " local: " + strMd5);
            mUpgradeResult.mErrorKey = "" + strMd5;
        }
        return result;
    }

    /**
     * Extracts every file entry of an in-memory zip into the update folder. Directory parts of
     * entry names are dropped, so all files land flat in that folder and entries with the same
     * base name overwrite each other, the later one winning. A null buffer counts as success with
     * nothing written.
     */
    private boolean unzipToUpdateDir(byte[] rarFile) {
        String updateDir = null;
        try {
            updateDir = getUpdateDir().getCanonicalPath();
        } catch (IOException e) {
            RusLogger.logDebugWithTag("UpdateService", "IO exception");
            e.printStackTrace();
            return false;
        }
        // getCanonicalPath does not return null, so this guard is reached for a null buffer. The
        // null-buffer case returns true, which callers must not read as proof that files exist.
        if (updateDir == null || rarFile == null) {
            return true;
        }
        ZipInputStream inZip = null;
        FileOutputStream out = null;

        InputStream fileIS = new ByteArrayInputStream(rarFile);

        boolean isSucess = true;
        try {
            ZipEntry zipEntry;
            String szName = "";
            inZip = new ZipInputStream(fileIS);
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    inZip.closeEntry();
                } else {
                    // Keeping only the last path segment makes names such as "../x" land inside
                    // the update folder as "x".
                    String fileNamePath = new File(szName).getName();
                    File targetDir = new File(updateDir + File.separator);
                    if (!targetDir.exists() && !targetDir.mkdirs()) {
                        isSucess = false;
                        break;
                    }

                    // Each entry is copied in 4096-byte chunks until the entry's stream ends. The
                    // stream is closed per entry, and the finally block closes it again if an
                    // exception occurs mid-copy.
                    out = new FileOutputStream(new File(updateDir + File.separator + fileNamePath));
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = inZip.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.close();
                    inZip.closeEntry();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            isSucess = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    isSucess = false;
                }
            }
            if (inZip != null) {
                try {
                    inZip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    isSucess = false;
                }
            }
            try {
                fileIS.close();
            } catch (IOException e) {
                e.printStackTrace();
                isSucess = false;
            }
        }
        return isSucess;
    }

    /**
     * Reads the first-level value of each frequency_per_day element and stores it as the daily
     * check count, limited to 1..24. Any parse error, including a non-numeric value, is logged and
     * leaves the earlier stored value.
     */
    private void parseFrequencyConfig(InputStream xmlStream) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(xmlStream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("frequency_per_day".equals(tag)) {
                        String countStr = parser.nextText();
                        if (countStr != null) {
                            // Example: 6 is stored as 6; 0 or 30 is stored as 1. If the element
                            // appears more than once, the last value is stored.
                            int count = Integer.parseInt(countStr);
                            // checks per day must be within 1..24, otherwise fall back to 1
                            if (count < 1 || count > 24) {
                                count = 1;
                            }
                            PreferenceUtils.setIntPref(mService, "pref.update_frequency", count);
                        }
                        RusLogger.logInfo("UpdateService", "config frequency: " + countStr);
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            RusLogger.logError("UpdateService", "xml parser error" + e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the whole file as bytes, read in 1 KB chunks, or null if it cannot be opened or
     * read.
     */
    private byte[] readFileBytes(File file) {
        byte[] fileByte = null;
        ByteArrayOutputStream byteStream = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byteStream = new ByteArrayOutputStream();
            byte[] bufs = new byte[1024];
            int len;
            while ((len = fis.read(bufs)) != -1) {
                byteStream.write(bufs, 0, len);
            }
            fileByte = byteStream.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            RusLogger.logDebugWithTag("UpdateService", "file not found");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fileByte;
    }

    /**
     * Downloads the zip named in the response over HTTPS, checks the status code and md5, keeps
     * the bytes on the response and unzips them. Any failure returns false after putting a reason
     * in the shared error key, which the caller reports with errorType 4.
     */
    private static boolean downloadPackage(UpdateService service, Response response) {
        final String mZipUrl;
        mZipUrl = response.mUrl;
        if (mZipUrl == null) {
            RusLogger.logDebugWithTag("UpdateService", "response is null or url is null");
            return false;
        }
        // Blocking network and file work is refused on the main thread; the filter task calls this
        // from doInBackground.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method should not be called from the main/UI thread.");
        }
        RusLogger.logDebugWithTag("UpdateService", "http url is : " + response.mUrl);
        // Every "http:" in the URL becomes "https:". A URL of 5 characters or fewer gives a null
        // URL, which the HTTP helper receives as is.
        String httpsUrl = response.mUrl.length() > 5 ? response.mUrl.replace("http:", "https:") : null;
        RusLogger.logDebugWithTag("UpdateService", "https url is : " + httpsUrl);
        okhttp3.Response httpResponse = null;
        byte[] rar = null;
        try {
            httpResponse = HttpUtils.getFromServer(service.mService, httpsUrl);
            if (httpResponse == null) {
                service.mUpgradeResult.mErrorKey = "the net response is null";
                return false;
            }
            // The body is read before the status check, because the finally block closes the
            // response and its body could not be read after that.
            rar = httpResponse.body().bytes();
            int code = httpResponse.code();
            RusLogger.logDebugWithTag("UpdateService", "server response code " + code);

            if (code != 200) {
                service.mUpgradeResult.mErrorKey = "response code is " + code;
                return false;
            }
            // The md5 is checked before the emptiness test. An empty body therefore gets the "buf
            // has no content" key only in the rare case where its digest matched.
            boolean result = service.checkZipMd5(rar, response.mZipMd5);
            boolean isEmpty = (rar == null || rar.length == 0);
            if (isEmpty || !result) {
                if (!result) {
                    service.mUpgradeResult.mErrorKey = "zip mad5 check failed,  calMd5 is: " + service.mUpgradeResult.mErrorKey;
                } else {
                    service.mUpgradeResult.mErrorKey = "response code is 200, buf has no content";
                }
                return false;
            }

            // Stored only after all checks pass, and the error key is reset so earlier mismatch
            // text is not reported as a failure.
            response.mRar = rar;
            service.mUpgradeResult.mErrorKey = "default_error_key";

        } catch (NullPointerException e) {
            RusLogger.logDebugWithTag("UpdateService", "parse" + e);
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            RusLogger.logDebugWithTag("UpdateService", "parse" + e);
            e.printStackTrace();
            return false;
        } finally {
            if (httpResponse != null) {
                httpResponse.close();
            }
        }
        // Unzipping happens after the response is closed. A failed unzip reports "unzip error"
        // even though the download itself succeeded.
        if (!service.unzipToUpdateDir(rar)) {
            service.mUpgradeResult.mErrorKey = "unzip error";
            return false;
        }

        if (!service.mForceUpdate) {
            PreferenceUtils.saveFilterCheckTime(service.getApplicationContext(), System.currentTimeMillis());
        }
        return true;
    }

    /**
     * Checks the package signature with RecoverySystem.verifyPackage against a fixed certificate
     * archive. A missing package fails, but a missing certificate archive passes. Any IO or
     * signature exception gives false.
     */
    private boolean verifyZipPackage(File zipFile) {
        boolean result = false;
        if (!zipFile.exists()) {
            RusLogger.logWarn("UpdateService", "verifyZipPacakge fail for non-exist file " + zipFile);
            return false;
        }
        File orescerts = new File("/system_ext/etc/security/orescerts.zip");
        // On a device without the certificate archive, verification is skipped and every existing
        // package is accepted.
        if (!orescerts.exists()) {
            RusLogger.logDebugWithTag("UpdateService", "verifyZipPacakge success for non-exist file");
            return true;
        }
        try {
            // verifyPackage throws on failure instead of returning a value, so reaching the next
            // line means the signature check passed. The null listener means no progress
            // callbacks.
            RecoverySystem.verifyPackage(zipFile, null, orescerts);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        RusLogger.logDebugWithTag("UpdateService", "verifyZipPacakge result = " + result);
        return result;
    }

    /**
     * Posts the current UpgradeResult. A reply that is empty or lacks "SUCCEED" saves the JSON in
     * history slot A, which uploadHistoryResults resends at the start of the next filter run. Test
     * devices, whose OTA test flag is "1", upload nothing.
     */
    private static void uploadUpgradeResult(UpdateService service) {
        if ("1".equals(DeviceInfoUtils.getOtaTestFlag())) {
            return;
        }
        String json = RomUpdateUtils.toJsonString(service.mUpgradeResult);
        RomUpdateUtils.removeSensitiveFields(json);
        String path = PatchUtils.getUpgradeResultPath(service.mService);
        String response = HttpUtils.postQuery(service.mService, path, json);
        RusLogger.logDebugWithTag("UpdateService", "upgrade upload response: " + response);
        // Slot A is overwritten, not appended to. This is why the filter task resends history
        // before producing a new result.
        if (TextUtils.isEmpty(response) || !response.contains("SUCCEED")) {
            PreferenceUtils.setStringPref(service.mService,
                    "pref.history_update_result_a", json);
        }
    }

    /**
     * Resends stored reports in a fixed order. Slot B of each kind is sent once and cleared
     * whatever the reply. Slot A is sent and cleared, and on failure moves to B for one more try
     * on a later run. The pre-ROM report gets its own retry count.
     */
    private static void uploadHistoryResults(UpdateService service) {
        if ("1".equals(DeviceInfoUtils.getOtaTestFlag())) {
            return;
        }
        String path = PatchUtils.getUpgradeResultPath(service.mService);
        String historyDataB = PreferenceUtils.getStringPref(service.mService,
                "pref.history_update_result_b", null);
        // B goes before A so that A's failure, moved into B below, is not sent twice in the same
        // run.
        if (historyDataB != null) {
            String response = HttpUtils.postQuery(service.mService, path, historyDataB);
            RusLogger.logDebugWithTag("UpdateService", "history_result_B upgrade upload response: " + response);
            PreferenceUtils.clearPref(service.mService, "pref.history_update_result_b");
        }
        String historyDataA = PreferenceUtils.getStringPref(service.mService,
                "pref.history_update_result_a", null);
        if (historyDataA != null) {
            String response = HttpUtils.postQuery(service.mService, path, historyDataA);
            RusLogger.logDebugWithTag("UpdateService", "history_result_A upgrade upload response: " + response);
            PreferenceUtils.clearPref(service.mService, "pref.history_update_result_a");
            // Example: a report that fails on run 1 (from A) moves to B; on run 2 it is sent from
            // B and dropped whatever the result. Each report therefore gets at most two resends
            // from history.
            if (TextUtils.isEmpty(response) || !response.contains("SUCCEED")) {
                PreferenceUtils.setStringPref(service.mService,
                        "pref.history_update_result_b", historyDataA);
            }
        }

        String preRomdata = PreferenceUtils.getStringPref(service.mService,
                "pref.prerom_update_result", null);
        if (preRomdata != null) {
            int times = PreferenceUtils.getIntPref(service.mService,
                    "pref.prerom_flag_upload_times", 0);
            // The count starts at 0 and the report is sent while the count is at most 2, so it
            // gets up to three attempts. On the run after the third failure it is cleared without
            // sending.
            if (times <= 2) {
                String response = HttpUtils.postQuery(service.mService, path, preRomdata);
                RusLogger.logDebugWithTag("UpdateService", "pre_rom upgrade upload response: " + response);
                if (!TextUtils.isEmpty(response) && response.contains("SUCCEED")) {
                    PreferenceUtils.clearPreRomUpdateResult(service.mService);
                } else {
                    PreferenceUtils.setIntPref(service.mService,
                            "pref.prerom_flag_upload_times", times + 1);
                }
            } else {
                // Drop the prerom result once the upload limit is exceeded.
                PreferenceUtils.clearPreRomUpdateResult(service.mService);
            }

        }

        // Download reports use their own upload path and their own A/B slots, with the same
        // sending and clearing rules as upgrade reports.
        path = PatchUtils.getDownloadResultPath(service.mService);
        historyDataB = PreferenceUtils.getStringPref(service.mService,
                "pref.history_download_result_b", null);
        if (historyDataB != null) {
            String response = HttpUtils.postQuery(service.mService, path, historyDataB);
            RusLogger.logDebugWithTag("UpdateService", "history_result_B download upload response: " + response);
            PreferenceUtils.clearPref(service.mService, "pref.history_download_result_b");
        }
        historyDataA = PreferenceUtils.getStringPref(service.mService,
                "pref.history_download_result_a", null);
        if (historyDataA != null) {
            String response = HttpUtils.postQuery(service.mService, path, historyDataA);
            RusLogger.logDebugWithTag("UpdateService", "history_result_A download upload response: " + response);
            PreferenceUtils.clearPref(service.mService, "pref.history_download_result_a");
            if (TextUtils.isEmpty(response) || !response.contains("SUCCEED")) {
                PreferenceUtils.setStringPref(service.mService,
                        "pref.history_download_result_b", historyDataA);
            }
        }

    }

    /**
     * Builds a DownResult from the checked response and posts it. Failure saves the JSON in
     * download history slot A. Test devices skip the upload.
     */
    private static void uploadDownloadResult(UpdateService service, Response response) {
        if ("1".equals(DeviceInfoUtils.getOtaTestFlag())) {
            return;
        }
        DownResult downResult = new DownResult();
        downResult.setProperties(service.mService, response);
        String json = RomUpdateUtils.toJsonString(downResult);
        RomUpdateUtils.removeSensitiveFields(json);
        String path = PatchUtils.getDownloadResultPath(service.mService);
        String responseStr = HttpUtils.postQuery(service.mService, path, json);
        RusLogger.logDebugWithTag("UpdateService", "downzip upload response: " + responseStr);
        if (TextUtils.isEmpty(responseStr) || !responseStr.contains("SUCCEED")) {
            PreferenceUtils.setStringPref(service.mService,
                    "pref.history_download_result_a", json);
        }
    }

    /**
     * Handles the server's "wait to zip" reply by scheduling another query. After 3 stored retries
     * it falls back to the normal alarms. The counter is reset to 0 by the filter task once a
     * download is attempted and by a finished pre-ROM import.
     */
    private static void retryWaitZip(UpdateService service, boolean postRomUpdate) {
        int times = PreferenceUtils.getIntPref(service.mService,
                "wait_times", 0);
        // Example: with wait_times at 0, 1 and 2, retries 1, 2 and 3 are scheduled; at 3 the else
        // branch sets the regular alarms.
        if (times < 3) {
            times++;
            RusLogger.logDebugWithTag("UpdateService", "try for waitzip:" + times);
            PreferenceUtils.setWaitTimes(service.mService, times);
            Context context = service.mService;
            if (postRomUpdate) {
                TimeUtils.schedulePostRomUpdate(context, times);
            } else {
                TimeUtils.setFilterCheckAlarmAt(context,
                        System.currentTimeMillis() + 1800000L, "client_auto");
                RusLogger.logDebugWithTag("UpdateService", "set next parser alarm in 30 mins");
            }
        } else {
            RusLogger.logDebugWithTag("UpdateService", "had try too many times for waitzip! set NextAlarm");
            TimeUtils.setAlarmsSafely(service.mService);
        }
    }

    /**
     * Marks the pre-ROM report so it can be told apart from server-driven reports by adding 2 to
     * each result. Example: a success of 1 becomes 3 and a failure of 0 becomes 2. With no
     * entries, a single placeholder entry with result 2, errorType 8 and the given key is added,
     * and the top-level result is set to 2.
     */
    private static void applyPreRomError(UpdateService service, String errorMsg) {
        if (service.mUpgradeResult.mInfos == null || service.mUpgradeResult.mInfos.size() == 0) {
            service.mUpgradeResult.mResult = 2;
            UpgradeInfo info = new UpgradeInfo();
            info.setCode("pre_rom_error");
            info.setResult(2);
            info.setmPatchType("ALL");
            info.setErrorKey(errorMsg);
            info.setErrorType(8);
            service.mUpgradeResult.mInfos.add(info);
        } else {
            // Every existing entry and the top-level result are shifted by the same 2, so the
            // success or failure of each stays readable after subtracting 2.
            for (UpgradeInfo info : service.mUpgradeResult.mInfos) {
                info.setResult(info.mResult + 2);
            }
            service.mUpgradeResult.setResult(service.mUpgradeResult.mResult + 2);
        }
    }

    /**
     * Announces the updated configs three ways: registered receivers of the primary action,
     * registered receivers of the alternate action, and then one explicit broadcast per package
     * that declares interest in its meta-data.
     */
    private void sendBroadcast(Response response) {
        send3PartyBroadcast(response);
        sendAlternateActionBroadcast(response);
        // Wait for 1 second before sending the per-package broadcasts
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {

        }
        // Runs after the one-second pause. An interrupted sleep is ignored and the per-package
        // broadcasts are still sent.
        sendStaticBroadcastWithPkg(mService, response);
    }

    // Send romupdate broadcast with config update success
    private void send3PartyBroadcast(Response response) {
        // Lists only entries with a code that both patched and passed their check. An empty list
        // sends nothing, so a run where every entry failed produces no broadcast.
        Intent intent = new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
        List<String> configList = new ArrayList<>();
        for (NewFilterInfo newFilterInfo : response.mInfos) {
            String code = newFilterInfo.mCode;
            if (code == null) {
                continue;
            }
            if (!newFilterInfo.mIsPatchSucess || !newFilterInfo.mIsChecked) {
                continue;
            }
            configList.add(code);
        }
        intent.putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST",
                (ArrayList<String>) configList);
        // The registered-only flag leaves out manifest receivers; those are reached by the
        // per-package broadcasts.
        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        if (!configList.isEmpty()) {
            getApplicationContext().sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
            RusLogger.logDebugWithTag("UpdateService", "send the romupdate broadcast");
        }
    }

    // Send the alternate config-success action, collecting the packages that receive it
    private void sendAlternateActionBroadcast(Response response) {
        List<String> configList = new ArrayList<>();
        Set<String> pkgSet = new HashSet<>();

        // Package names of the manifest receivers that resolve this action are collected from the
        // package manager before the entries are scanned.
        Set<String> receivers = new HashSet<>();
        PackageManager pm = mService.getPackageManager();
        Intent intent = new Intent("oppo.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
        List<ResolveInfo> resolveInfos = pm.queryBroadcastReceivers(intent, 0);
        if (resolveInfos != null && !resolveInfos.isEmpty()) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (activityInfo != null) {
                    receivers.add(activityInfo.packageName);
                }
            }
        }

        // Uses the same filter as the primary broadcast, so both actions carry identical config
        // lists.
        for (NewFilterInfo newFilterInfo : response.mInfos) {
            String code = newFilterInfo.mCode;
            if (code == null) {
                continue;
            }
            if (!newFilterInfo.mIsPatchSucess || !newFilterInfo.mIsChecked) {
                continue;
            }

            configList.add(code);

            if (newFilterInfo.mPkgNames != null) {
                for (String pkg : newFilterInfo.mPkgNames) {
                    if (receivers.contains(pkg)) {
                        pkgSet.add(pkg);
                    }
                }
            }
        }

        intent.putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST",
                (ArrayList<String>) configList);
        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        if (!configList.isEmpty()) {
            mService.getApplicationContext().sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
            RusLogger.logDebugWithTag("BroadcastUitls", "send the romupdate broadcast");
        }
    }

    // Send the config-success broadcast to each package that declares the config in its meta-data
    private static void sendStaticBroadcastWithPkg(Context context, Response response) {
        // Does nothing when there is no context or response or no entries.
        if (context == null || response == null || response.mInfos == null || response.mInfos.isEmpty()) {
            return;
        }
        List<String> strList = new ArrayList<>();
        List<String> configList = new ArrayList<>();
        List<NewFilterInfo> infos = response.mInfos;
        String ACTION_ALL_CONFIG = "oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS";
        String META_STATIC_BROADCAST_NAME = "rus_static_broadcast_biz_list";

        PackageManager pm = context.getPackageManager();
        for (NewFilterInfo info : infos) {
            if (TextUtils.isEmpty(info.mCode)) {
                continue;
            }

            if (info.mIsPatchSucess && info.mIsChecked) {
                configList.add(info.mCode);
                List<String> list = info.mPkgNames;
                if (list == null || list.isEmpty()) {
                    continue;
                }
                // A package is considered only once across all entries, and the placeholder values
                // "default" and "android" are never targeted.
                for (String packageName : info.mPkgNames) {
                    if (!TextUtils.isEmpty(packageName) && !"default".equals(packageName) &&
                            !"android".equals(packageName) && !strList.contains(packageName)) {
                        // The package must declare the meta-data key, a comma-separated list of
                        // config codes, and one item must equal this entry's code after trimming.
                        // A package that is not installed is skipped without logging.
                        try {
                            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName,
                                    PackageManager.GET_META_DATA);
                            if (applicationInfo == null) {
                                continue;
                            }
                            BaseBundle bundle = applicationInfo.metaData;
                            if (bundle == null) {
                                continue;
                            }
                            String broadcastBizs = bundle.getString(META_STATIC_BROADCAST_NAME);
                            if (TextUtils.isEmpty(broadcastBizs)) {
                                continue;
                            }
                            // Example: a meta-data value of "a, b" with entry code "b" matches
                            // because each item is trimmed before comparison.
                            String[] bizs = broadcastBizs.split(",");
                            if (bizs.length == 0) {
                                continue;
                            }
                            for (String str : bizs) {
                                if (info.mCode.equals(str.trim())) {
                                    if (!strList.contains(packageName)) {
                                        strList.add(packageName);
                                    }
                                    break;
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                        } catch (Exception e) {
                            e.printStackTrace();
                            RusLogger.logError("UpdateService", "send static broadcast error:" + e.getMessage());
                        }
                    }
                }
            }
        }

        // Each chosen package gets the full list of updated codes, not only the codes it declared.
        // A fresh copy of the list is used for each intent.
        for (String str : strList) {
            ArrayList<String> configListTemp = new ArrayList<String>(configList);
            Intent intent = new Intent(ACTION_ALL_CONFIG);
            intent.putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST", configListTemp);
            // setPackage makes the broadcast explicit, so the package's manifest-declared
            // receivers can receive it.
            intent.setPackage(str);
            context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
            RusLogger.logDebugWithTag("UpdateService", "sendStaticBroadcastWithPkg: pkg:" + str);
        }
    }

    /**
     * Runs the server-driven update from doInBackground. Early returns leave the database as it
     * was. Any path past the download uploads a report and deletes the update folder.
     */
    private class RomUpdateFilterTask extends AsyncTask<String, Void, Void> {
        /**
         * Only changes the closing log line; it is set when a "wait to zip" retry has been
         * scheduled.
         */
        boolean mSetAlarm = false;

        @Override
        protected Void doInBackground(String... param) {

            // Paired with sendDeepSleepStop in onPostExecute, which also runs after every early
            // return from doInBackground.
            RomUpdateUtils.sendDeepSleepStart(mService, "update");

            // Remove duplicated rows in database
            dedupeDatabaseRows(UpdateService.this);

            // Runs before the query so old failures are resent, and slot A cleared, before this
            // run may store a new report there.
            uploadHistoryResults(UpdateService.this);
            String type = param.length > 0 ? param[0] : "unknown";
            // The first task parameter is the query mode chosen in onStartCommand; "unknown" is
            // used if none was passed.
            String response = requestUpdateInfo(UpdateService.this, type);
            if (TextUtils.isEmpty(response)) {
                RusLogger.logDebugWithTag("UpdateService", "update query response str is null");
                return null;
            }
            Response res = null;
            try {
                res = new Gson().fromJson(response, Response.class);
            } catch (Exception e) {
                RusLogger.logInfo("UpdateService",
                        "parser error gson when parsing update query response from server");
                e.printStackTrace();
                return null;
            }
            if (res == null) {
                RusLogger.logInfo("UpdateService",
                        "parser error gson when parsing update query response from server");
                return null;
            }
            // A new strategy version resets the alarms from the server schedule. This happens
            // before the msg checks, so it applies even to wait and no-update replies.
            if (res.decentralizeData != null) {
                boolean isUpdate = saveServerCheckCycleData(mService, res.decentralizeData);
                if (isUpdate) {
                    TimeUtils.setAlarmByServerStrategy(mService, true);
                }
            }
            if (res.mMsg != null) {
                // 1 wait for zip
                if (res.mMsg.equals("wait to zip")) {
                    RusLogger.logDebugWithTag("UpdateService", "server is ziping");
                    retryWaitZip(UpdateService.this, mPostRomUpdate);
                    mSetAlarm = true;
                    return null;
                }

                // 2 no need to update
                if (res.mMsg.equals("no new version")) {
                    RusLogger.logDebugWithTag("UpdateService",
                            "no new version, don't need to update");
                    return null;
                }
            }

            // The default of 102401 bytes is one byte above the 100 KB limit, so a missing or
            // non-numeric size counts as large and blocks a post-update download off Wi-Fi.
            long size = 102400 + 1;
            try {
                size = Long.parseLong(res.mSize);
            } catch (java.lang.NumberFormatException e) {
                // a missing or non-digit size keeps the default
            }
            boolean isNotWifiOnly = false;
            // Only post-update runs are size-limited. Example: a size of 50000 downloads on mobile
            // data, while 200000 waits for Wi-Fi and leaves mPostRomUpdate set for the next start.
            if (mPostRomUpdate) {
                // post romupdate only downloads up to 100K when not on wifi
                ConnectivityManager conn = (ConnectivityManager) mService
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNet = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if ((wifiNet == null || !wifiNet.isConnected()) &&
                        size > 102400L) {
                    isNotWifiOnly = true;
                    RusLogger.logWarn("UpdateService", "post romupdate can't download due to"
                            + " limiting download size not wifi");
                }
            }

            if (isNotWifiOnly) {
                return null;
            }
            // From here on the run is treated as a normal update, so a later start is not
            // size-limited unless it is again a post-update start.
            mPostRomUpdate = false;
            PreferenceUtils.setWaitTimes(mService, 0);
            // Must come before setProperties so the report's old md5 values come from the table.
            res.fillInfosFromDataBase(mService);
            mUpgradeResult.setProperties(mService, res);

            // On failure the whole run is reported as errorType 4 and the partly written update
            // folder is removed before returning.
            boolean result = UpdateService.downloadPackage(UpdateService.this, res);
            if (!result) {
                RusLogger.logDebugWithTag("UpdateService", "download error occurs, " + mUpgradeResult.mErrorKey);
                mUpgradeResult.setResult(0);
                mUpgradeResult.setErrorType(4);

                uploadUpgradeResult(UpdateService.this);
                deleteRecursively(getUpdateDir());
                return null;
            }
            // Sent only after a successful download and unzip, before any entry is applied.
            uploadDownloadResult(UpdateService.this, res);

            // Apply patches for all needed files
            List<NewFilterInfo> infos = res.mInfos;
            List<UpgradeInfo> upgradeInfos = mUpgradeResult.mInfos;

            // Patches run before database writes: updateDatabase skips entries whose patch failed
            // and reads the "_new" files that patching produced.
            result = applyPatches(infos, upgradeInfos);
            if (!result) {
                RusLogger.logDebugWithTag("UpdateService", "patch error occurs");
                mUpgradeResult.setResult(0);
                // Error bits are combined with OR, so a run with both patch and write failures
                // reports errorType 3.
                mUpgradeResult.setErrorType(mUpgradeResult.mErrorType | 2);
            }
            result = updateDatabase(infos, upgradeInfos);
            if (!result) {
                RusLogger.logDebugWithTag("UpdateService", "update database error occurs");
                mUpgradeResult.setResult(0);
                mUpgradeResult.setErrorType(mUpgradeResult.mErrorType | 1);
            }

            // Uploaded before the broadcasts, and the folder is removed before them, because the
            // broadcasts need only the in-memory entry flags.
            uploadUpgradeResult(UpdateService.this);
            deleteRecursively(getUpdateDir());
            sendBroadcast(res);

            PreferenceUtils.saveFilterCheckTime(mService, System.currentTimeMillis());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // On the main thread: the shared report is reset to an empty success so the next task,
            // of either kind, starts clean.
            if (!mSetAlarm) {
                RusLogger.logInfo("UpdateService", "set next parser alarm and exitApplication");
            }
            RomUpdateUtils.sendDeepSleepStop(mService, "update");
            mUpgradeResult.clearInfos();
            mUpgradeResult.setResult(1);
            mUpgradeResult.setErrorType(0);
            mRunningTasks--;
            UpdateApplication.removeProtectInfo(mService);
        }
    }


    /**
     * Imports the preset bundle into an empty table. It decrypts into the update folder, verifies
     * the archive, unzips it, reads infos.xml, checks and unzips every inner zip, then writes
     * entries through updateDatabase and broadcasts them. Failures set the error key, which
     * onPostExecute turns into a stored pre-ROM report.
     */
    private class RomUpdatePreromTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            Response res = new Response();
            List<NewFilterInfo> filterInfolist = null;
            // Fills the device fields early so a failed run still reports them. The response's
            // entry list is empty here, so no UpgradeInfo is added yet.
            mUpgradeResult.setProperties(mService, res);
            // Only a table with no rows gets the preset. The special key set here tells
            // onPostExecute not to store any report.
            if (!RomUpdateUtils.isDatabaseEmpty(mService)) {
                RusLogger.logDebugWithTag("UpdateService", "db is not empty, return");
                mUpgradeResult.mErrorKey = "RUS already update";
                return null;
            }

            // The first decryption attempt uses AES in CTR mode. CBC mode with PKCS5 padding is
            // tried only if the resulting archive fails verification.
            if (!AesResourceDecryptor.getInstance()
                    .decryptResource(getUpdateDir().getPath(), "AES/CTR/NoPadding")) {
                RusLogger.logDebugWithTag("UpdateService", "decrypt error");
                mUpgradeResult.mErrorKey = "decrypt error";
                return null;
            }
            try {
                File orgZipFile = new File(getUpdateDir(), "temp_res");
                // The decrypted archive is expected under the name temp_res in the update folder
                // for both decryption modes.
                if (!verifyZipPackage(orgZipFile)) {
                    RusLogger.logDebugWithTag("UpdateService", "try to compat encrypt.");
                    if (!compatEncrypt()) {
                        RusLogger.logDebugWithTag("UpdateService", "src zip verification fail");
                        mUpgradeResult.mErrorKey = "verification fail";
                        return null;
                    }
                }
                // If temp_res cannot be read, the buffer is null and unzipToUpdateDir returns
                // true, so the run moves on and fails later when infos.xml is not found.
                byte[] orgZipFileBuffer = readFileBytes(orgZipFile);
                if (!unzipToUpdateDir(orgZipFileBuffer)) {
                    RusLogger.logDebugWithTag("UpdateService", "preset zip: unzip error");
                    mUpgradeResult.mErrorKey = "pre_zip unzip error";
                    deleteRecursively(getUpdateDir());
                    return null;
                }
                // infos.xml is decoded with the platform default charset and then parsed. A
                // missing file gives null content, and parsing returns null.
                File infoXmlFile = new File(getUpdateDir(), "infos.xml");
                byte[] infoXmlBuffer = readFileBytes(infoXmlFile);
                String infoXmlContent = null;
                if (infoXmlBuffer != null) {
                    infoXmlContent = new String(infoXmlBuffer);
                }
                // Also sets mZipMd5 from infos.xml, which the inner-zip check below needs. A null
                // result covers both a version mismatch and a parse failure.
                filterInfolist = parseFilterInfos(UpdateService.this, mService, infoXmlContent);
                if (filterInfolist == null) {
                    RusLogger.logDebugWithTag("UpdateService", "version does not match");
                    mUpgradeResult.mErrorKey = "version does not match";
                    deleteRecursively(getUpdateDir());
                    return null;
                }

                File updateDir = new File(getUpdateDir(), "");
                File[] fileList = updateDir.listFiles();
                if (fileList != null) {
                    for (File file : fileList) {
                        // Any file whose name contains "zip" is treated as an inner archive. Each
                        // one must match the single digest from infos.xml before it is extracted
                        // into the same folder.
                        if (file.getName().contains("zip")) {
                            byte[] buf = readFileBytes(file);
                            // With no zip_md5 in infos.xml, any inner zip file fails the run.
                            if (mZipMd5 == null || !mZipMd5.equals(RomUpdateUtils.md5Hex(buf))) {
                                RusLogger.logDebugWithTag("UpdateService", "zip md5 does not match");
                                mUpgradeResult.mErrorKey = "zip_md5 does not match";
                                deleteRecursively(getUpdateDir());
                                return null;
                            }
                            if (!unzipToUpdateDir(buf)) {
                                RusLogger.logDebugWithTag("UpdateService", "target zip: unzip error");
                                mUpgradeResult.mErrorKey = "target_zip unzip error";
                                deleteRecursively(getUpdateDir());
                                return null;
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // The report's entries are built from the parsed list only now, so the lists passed to
            // updateDatabase line up index by index.
            res.mInfos = filterInfolist;
            mUpgradeResult.setProperties(mService, res);
            List<NewFilterInfo> infos = res.mInfos;
            List<UpgradeInfo> upgradeInfos = mUpgradeResult.mInfos;
            // A write failure only sets the error key; the folder is still removed and the
            // broadcasts still go out for the entries that succeeded.
            boolean updateResult = updateDatabase(infos, upgradeInfos);
            if (!updateResult) {
                RusLogger.logDebugWithTag("UpdateService", "pre_rom update database error occurs");
                mUpgradeResult.mErrorKey = "update database error occurs";
            }
            deleteRecursively(getUpdateDir());
            sendBroadcast(res);

            // Schedules the first post-update server query and resets the wait-zip retry counter,
            // which only a completed import reaches.
            TimeUtils.schedulePostRomUpdate(mService, 0);
            PreferenceUtils.setWaitTimes(mService, 0);
            return null;
        }

        /**
         * Second try: decrypts again with AES in CBC mode with PKCS5 padding and reverifies
         * temp_res. Any exception returns false with the error key unchanged.
         */
        private boolean compatEncrypt() {
            try {
                if (!AesResourceDecryptor.getInstance().decryptResource(getUpdateDir().getPath(), "AES/CBC/PKCS5Padding")) {
                    RusLogger.logDebugWithTag("UpdateService", "decrypt error");
                    mUpgradeResult.mErrorKey = "decrypt error";
                    return false;
                }
                File orgZipFile = new File(getUpdateDir(), "temp_res");
                if (!verifyZipPackage(orgZipFile)) {
                    RusLogger.logDebugWithTag("UpdateService", "src zip verification fail");
                    mUpgradeResult.mErrorKey = "verification fail";
                    return false;
                }
                return true;

            } catch (Exception e) {
                RusLogger.logError("UpdateService", "compat encrypt failed:" + e.getMessage());
            }
            return false;
        }

        /**
         * Turns the pre-ROM outcome into a report stored for uploadHistoryResults. Any non-default
         * key means failure: result 0 and errorType bit 8.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!"default_error_key".equals(mUpgradeResult.mErrorKey)) {
                mUpgradeResult.setResult(0);
                mUpgradeResult.setErrorType(mUpgradeResult.mErrorType | 8);
            }
            // The already-updated case stores no report; every other outcome, success included, is
            // shifted by applyPreRomError and saved.
            if (!"RUS already update".equals(mUpgradeResult.mErrorKey)) {
                applyPreRomError(UpdateService.this, mUpgradeResult.mErrorKey);
                String json = RomUpdateUtils.toJsonString(mUpgradeResult);
                RomUpdateUtils.removeSensitiveFields(json);
                PreferenceUtils.setStringPref(mService, "pref.prerom_update_result", json);
            }
            // Unlike the filter task, the error key is reset here too, because every early return
            // above leaves a message in it.
            mUpgradeResult.clearInfos();
            mUpgradeResult.setResult(1);
            mUpgradeResult.setErrorType(0);
            mUpgradeResult.mErrorKey = "default_error_key";
            mRunningTasks--;
            UpdateApplication.removeProtectInfo(mService);
        }
    }

    /**
     * Deletes a file or a whole directory tree, depth first. It returns true only if every visited
     * item was deleted, and a null argument counts as success.
     */
    private boolean deleteRecursively(File file) {
        if (file == null) {
            return true;
        }

        boolean success = true;
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                // stops deleting further children after the first failure
                success = success && deleteRecursively(child);
            }
        }
        // A directory is removed only after all its children are gone, since a non-empty directory
        // cannot be deleted.
        if (success) {
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * Context.getDir creates the private folder when it is missing, so every caller gets an
     * existing directory.
     */
    private File getUpdateDir() {
        return mService.getDir("updatezip", MODE_PRIVATE);
    }

    /**
     * True only for paths strictly inside the update folder after resolving "..", symlinks and
     * similar. The folder itself and sibling folders whose names merely start the same way are
     * rejected.
     */
    private boolean isInUpdateDir(File file) {
        try {
            // The trailing separator on the base path is what rejects both the folder itself and
            // siblings that share its name as a prefix.
            String base = getUpdateDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


}
