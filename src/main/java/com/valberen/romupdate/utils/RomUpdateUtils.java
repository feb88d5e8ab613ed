/*
 * Static helpers with no shared state. One turns an object into JSON with Gson, and two hash input
 * into hex strings (MD5 lowercase, SHA-256 uppercase). Another counts rows of the update list
 * table to tell whether it is empty, and one logs a JSON dump segment by segment with chosen
 * key/value pairs cut out. The rest send platform requests: a background restriction for the own
 * package, and start/stop broadcasts for a named job. Most failures are caught and logged, so
 * callers get a fallback value rather than an exception.
 */
package com.valberen.romupdate.utils;

import android.app.OplusActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.internal.Streams;

import provider.UpdateListTable;

import java.io.IOException;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public final class RomUpdateUtils {
	public static String toJsonString(Object obj) {
		Gson converter = new Gson();
		// A null object throws NullPointerException here, before any writing; the runtime class is
		// then used so subclass fields are serialized.
		Objects.requireNonNull(obj);
		Class<?> type = obj.getClass();
		StringWriter writer = new StringWriter();
		try {
			converter.toJson(obj, type, converter.newJsonWriter(Streams.writerForAppendable(writer)));
		} catch (IOException e) {
			// Wraps the checked IOException in Gson's unchecked JsonIOException so the method
			// declares no throws.
			throw new JsonIOException(e);
		}
		return writer.toString();
	}

	/**
	 * @param context 上下文参数，获取pkg
	 */
	public static void addBackgroundRestriction(Context context) {
		// A null context returns without doing anything; any exception from the platform call is
		// logged and swallowed.
		if (context == null) return;
		OplusActivityManager oam = new OplusActivityManager();
		ArrayList<String> list = new ArrayList<>();
		list.add(context.getPackageName());
		try {
			// The own package name is passed both as the first argument and as the single list
			// element.
			oam.addBackgroundRestrictedInfo(context.getPackageName(), list);
		} catch (Exception e) {
			RusLogger.logError("Utils", "addBackgroundRestrictedInfo failed!!");
		}
	}

	/**
	 * @param buf 给byte buffer，返回对buffer数据加的MD5字符串
	 * @return MD5(buf)的结果. 返回为null表示输入为null或出现异常。
	 */
	public static String md5Hex(byte[] buf) {
		String md5 = null;
		if (buf == null) {
			return md5;
		}
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(buf);
			byte[] digVal = messageDigest.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : digVal) {
				int value = b & 0xff;
				// value >> 4 == 0 means value is below 16, which gives one hex digit; for example
				// 0x0A gives "a", padded to "0a", so the result is always 32 lowercase characters.
				if (value >> 4 == 0) {
					sb.append("0");
					sb.append(Integer.toHexString(value));
				} else {
					sb.append(Integer.toHexString(value));
				}
			}
			md5 = sb.toString();
		} catch (Exception e) {
			RusLogger.logError("Utils", "md5 digest error when calc buf md5");
			e.printStackTrace();
		}
		return md5;
	}

	/**
	 * @param otaVersion 需要判断的字段
	 * @return ""为空，计算结果为hashcode
	 */
	public static String sha256Hex(String otaVersion) {
		String sha256hex = "";
		if (TextUtils.isEmpty(otaVersion)) {
			RusLogger.logDebugWithTag("Utils", "otaVersion is empty ,return null");
			return sha256hex;

		}
		try {
			// getBytes uses the platform default charset, so the hash depends on it for non-ASCII
			// input.
			byte[] input = otaVersion.getBytes();
			MessageDigest mDigest = MessageDigest.getInstance("SHA256");
			byte[] result = mDigest.digest(input);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < result.length; i++) {
				// Masking with 0xFF turns a negative byte such as -1 into 255, giving "FF" instead
				// of a sign-extended "FFFFFFFF"; a single digit such as "7" is padded to "07"
				// below.
				String hex = Integer.toHexString(result[i] & 0xFF).toUpperCase(Locale.US);
				if (hex.length() == 1) {
					sb.append("0");
				}
				sb.append(hex);
			}
			sha256hex = sb.toString();
		} catch (Exception e) {
			// On any exception the method returns the empty string, the same value as for empty
			// input.
			e.printStackTrace();
		}
		return sha256hex;
	}

	/**
	 * @param context 上下文
	 * @return 如果数据库为空，返回true，否则返回false
	 */
	public static boolean isDatabaseEmpty(Context context) {
		String[] PROJECTION = {"filterName"};
		int cursorcount = 0;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(UpdateListTable.CONTENT_URI, PROJECTION, null, null, null);
			// Rows are counted one by one; a null cursor ends the loop with a count of 0.
			while (true) {
				if (cursor != null && cursor.moveToNext()) {
					cursorcount++;
				} else {
					break;
				}
			}
		} catch (Exception e) {
			// An exception here also leaves the count at 0, so the method then returns true as if
			// the table were empty.
			RusLogger.logDebugWithTag("Utils", "query db error when check to see if it's empty or not");
			e.printStackTrace();
		} finally {
			// 关闭游标，防止内存泄漏
			if (cursor != null) {
				cursor.close();
			}
		}
		RusLogger.logDebugWithTag("Utils", "db cursorcount:" + cursorcount);
		return cursorcount == 0;
	}

	/**
	 * 删除dump字符串中的敏感字段后逐段打印
	 */
	public static void removeSensitiveFields(String dump) {
		String[] rusData = null;
		try {
			// Splitting on "}" drops the brace, so it is added back when each segment is logged.
			rusData = dump.split("\\}");
			for (int i = 0; i < rusData.length; i++) {
				if (rusData[i].contains("\"imei\"")) {
					// Each removal cuts from the quoted key up to, but not including, the next
					// comma; for example {"imei":"x","a":1 becomes {,"a":1, and the leading comma
					// is left in place.
					int start = rusData[i].indexOf("\"imei\"");
					int end = rusData[i].indexOf(",", start);
					String imei_clause = rusData[i].substring(start, end);
					// replace removes every copy of the clause in the segment, not only the first.
					rusData[i] = rusData[i].replace(imei_clause, "");
				}
				if (rusData[i].contains("\"guid\"")) {
					int start = rusData[i].indexOf("\"guid\"");
					int end = rusData[i].indexOf(",", start);
					String imei_clause = rusData[i].substring(start, end);
					rusData[i] = rusData[i].replace(imei_clause, "");
				}
				if (rusData[i].contains("\"otaVersion\"")) {
					int start = rusData[i].indexOf("\"otaVersion\"");
					int end = rusData[i].indexOf(",", start);
					String imei_clause = rusData[i].substring(start, end);
					rusData[i] = rusData[i].replace(imei_clause, "");
				}
				if (rusData[i].contains("\"romVersion\"")) {
					int start = rusData[i].indexOf("\"romVersion\"");
					int end = rusData[i].indexOf(",", start);
					String imei_clause = rusData[i].substring(start, end);
					rusData[i] = rusData[i].replace(imei_clause, "");
				}
				RusLogger.logDebugWithTag("Utils", rusData[i] + "}");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same broadcast as sendDeepSleepStart except that req is "stop"; only receivers in the target
	 * package holding the given permission get it.
	 */
	public static void sendDeepSleepStop(Context context, String jobName) {
		// 通知电池模块停止该任务的特殊流量请求
		Intent intent = new Intent("oplus.intent.action.DEEP_SLEEP_ESPECIAL_TRAFFIC_REQ");
		intent.setPackage("com.oplus.battery");
		intent.putExtra("req", "stop");
		intent.putExtra("pkg", context.getPackageName());
		intent.putExtra("job", jobName);
		context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
	}

	public static void sendDeepSleepStart(Context context, String jobName) {
		// 通知电池模块开始该任务的特殊流量请求
		Intent intent = new Intent("oplus.intent.action.DEEP_SLEEP_ESPECIAL_TRAFFIC_REQ");
		intent.setPackage("com.oplus.battery");
		intent.putExtra("req", "start");
		intent.putExtra("pkg", context.getPackageName());
		intent.putExtra("job", jobName);
		context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
	}
}
