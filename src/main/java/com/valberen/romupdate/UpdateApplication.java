/*
 * Sets up process-wide state when the application process starts: it syncs the feature cache,
 * starts a background looper thread for self-termination, requests timed stage protection from the
 * whitelist manager, and applies a background restriction. It then registers the log switch,
 * initialises crypto with keys read from the feature cache, registers push and sets alarms.
 * addProtectInfo and removeProtectInfo share the static whitelist manager and the stored
 * "last_add_protect_time" preference, so protection is requested at most once per ten-minute
 * window unless removal resets it. scheduleKillSelf posts a delayed message to the background
 * handler, which kills the process unless another call restarts the countdown first.
 */
package com.valberen.romupdate;

import android.app.Application;
import android.app.OplusWhiteListManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;

import com.oplus.app.IOplusProtectConnection;
import com.valberen.romupdate.utils.AppFeatureCache;
import com.valberen.romupdate.utils.PreferenceUtils;
import com.valberen.romupdate.utils.PushUtils;
import com.valberen.romupdate.utils.RomUpdateUtils;
import com.valberen.romupdate.utils.RusLogger;
import com.valberen.romupdate.utils.TimeUtils;

import cryptoconfig.SecurityConfig;

import crypto.CryptoManager;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

import logconfig.LogConfig;

public class UpdateApplication extends Application {
	public static final int defaultValue = 0; // 默认值

	private static final String TAG = "UpdateApplication"; // 标签

	/**
	 * A single shared OkHttp client lets every caller of getHttpClient reuse one connection pool
	 * and dispatcher instead of building its own.
	 */
	private static final OkHttpClient HTTP_CLIENT = new OkHttpClient(); // HTTP客户端

	private Context appContext;
	
	/**
	 * Stays null if the background looper could not be obtained, in which case scheduleKillSelf
	 * does nothing.
	 */
	private Handler handler;  // 用于退出的handler
	/**
	 * Message code understood by KillSelfHandler; any other code is ignored there.
	 */
	static final int KILL_SELF_MSG = 1;

	@Override
	public final void onCreate() {
		super.onCreate();
			
		Log.d(TAG, "log switch:" + LogConfig.enabled);
		RusLogger.logInfo(TAG, "RomUpdateServiceApplication onCreate");
		appContext = getApplicationContext();

		// 同步AppFeatureCache缓存
		AppFeatureCache appFeatureCache = AppFeatureCache.getInstance(this);
		// Must run before the public key and key version are read from the same cache further
		// down.
		appFeatureCache.syncFromProvider();
		
		// 创建后台线程用于处理终止服务
		HandlerThread handlerThread = new HandlerThread("rus-service-handler");
		handlerThread.start();
		Looper looper = handlerThread.getLooper();
		// getLooper returns null only if the thread is no longer alive, so the handler is created
		// only when the loop is actually running.
		if (looper != null) {
			handler = new KillSelfHandler(looper);
		}
		
		// Must be assigned before addProtectInfo, because that method silently skips the request
		// while the static manager is still null.
		whiteListManager = new OplusWhiteListManager(appContext);
		// If a previous process stored a protection time less than ten minutes ago, this call
		// returns without requesting protection.
		addProtectInfo(appContext, "proc start");
		
		RomUpdateUtils.addBackgroundRestriction(appContext);
		
		// 注册日志开关
		RusLogger.registerLogSwitchObserver(appContext);
		
		// 初始化安全
		ArrayList<SecurityConfig> securityConfigs = new ArrayList<>();
		SecurityConfig securityConfig = new SecurityConfig();
		securityConfig.useAes();
		securityConfig.useRsa();
		// Both values come from the cache that was synced at the start of onCreate.
		String pubKey = AppFeatureCache.getInstance(appContext).getPubkey();
		String pubKeyVersion = AppFeatureCache.getInstance(appContext).getPubkeyVer();
		securityConfig.setSecondaryKey(pubKey);
		securityConfig.setPrimaryKey(pubKeyVersion);
		securityConfig.useDefaultExpiry();
		securityConfig.enable();
		securityConfig.useTestScene();
		securityConfigs.add(securityConfig);
        // Called only after the config is fully built, so the crypto layer receives the finished
        // settings.
        CryptoManager.init(appContext, securityConfigs);
		
		// 注册push通道
		PushUtils.registerPush(appContext);
		
		// 设置闹钟
		TimeUtils.setAlarmsSafely(appContext);
		
		TimeUtils.notifyApplication(appContext);
	}
	
	
	public static OkHttpClient getHttpClient() {
		return HTTP_CLIENT;
	}

	/**
	 * Static so the static helpers can reach it without an instance; it is null until onCreate
	 * creates it.
	 */
	private static OplusWhiteListManager whiteListManager;

	/**
	 * Logs the result of addStageProtectInfo.
	 */
	private static final IOplusProtectConnection callback = new IOplusProtectConnection.Stub() {
		@Override
		public final void onError(int error_code) {
			RusLogger.logDebugWithTag(TAG, "addStageProtectInfo error");
		}

		@Override
		public final void onSuccess() {
			RusLogger.logDebugWithTag(TAG, "addStageProtectInfo success");
		}

		@Override
		public final void onTimeout() {
			RusLogger.logDebugWithTag(TAG, "addStageProtectInfo timeout");
		}
	};

	/**
	 * The stored time throttles requests: a call 9 minutes after the last stored time returns
	 * early, while one made exactly 10 minutes later passes because the check is strictly
	 * less-than.
	 */
	public static void addProtectInfo(Context context, String desc) {
		long now = System.currentTimeMillis();
		long time_old = PreferenceUtils.getLongPref(context, "last_add_protect_time");
		if (now - time_old < 10 * DateUtils.MINUTE_IN_MILLIS){
			return;
		}

		if (whiteListManager != null) {
			RusLogger.logDebugWithTag(TAG, "addStageProtectInfo, reason : " + desc);
			
			/*
			 * 10 minutes
			 */
			whiteListManager.addStageProtectInfo(context.getPackageName(), "protect pkg",
					10 * DateUtils.MINUTE_IN_MILLIS, callback);
			// The timestamp is written only when a request was actually issued, so with no manager
			// the next call may try again at once.
			PreferenceUtils.setLongPref(context, "last_add_protect_time", now);
		}
	}

	public static void removeProtectInfo(Context context) {
		RusLogger.logDebugWithTag(TAG, "removeStageProtectInfo");
		if (whiteListManager != null) {
			whiteListManager.removeStageProtectInfo(context.getPackageName());
		}
		// Resetting to 0 makes the next addProtectInfo pass the throttle immediately, since the
		// current time minus 0 is far more than ten minutes.
		PreferenceUtils.setLongPref(context, "last_add_protect_time", 0L);
	}

	
    /**
     * Runs on the "rus-service-handler" thread, so the kill happens off the main thread.
     */
    private static final class KillSelfHandler extends Handler {
        public KillSelfHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg.what == KILL_SELF_MSG){
			     RusLogger.logDebugWithTag("Utils", "kill self!!!"); // terminate service.
                 // Killing its own pid ends the whole process, including every component running
                 // in it.
                 android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }
	
    /**
     * schedule to kill this process when idle for 15 minutes
     */
	public final void scheduleKillSelf() {
		RusLogger.logDebugWithTag(TAG, "set rus kill self handler when idle!! (15min)");
		
		if (handler == null){
		    return;
		}
		// Removing the pending message first makes each call restart the countdown: calls at
		// minute 0 and minute 10 lead to a kill at minute 25, not at minute 15.
		handler.removeMessages(KILL_SELF_MSG);
		// 延迟15min后再退出RusService,每次调用都重新计时。
		handler.sendMessageDelayed(handler.obtainMessage(KILL_SELF_MSG), 15 * DateUtils.MINUTE_IN_MILLIS);
	}
	
}
