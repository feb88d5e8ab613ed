/*
 * Sends requests to the update server through the client returned by
 * UpdateApplication.getHttpClient(). postToServer encrypts the content with the current cipher and
 * wraps it in a JSON request. It attaches user-agent, mode, hashed device id and exported key
 * headers and posts through postJson. It then decrypts the JSON text of the response's "resps"
 * object with the same cipher. postJson and getFromServer refuse to send until device setup is
 * marked complete, and they return null rather than throw on failure. postQuery is postToServer
 * with a fixed mode.
 */
package com.valberen.romupdate.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import com.oplus.os.OplusBuild;
import com.valberen.romupdate.UpdateApplication;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import crypto.CryptoManager;
import crypto.SceneCipher;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * HttpUtils 封装了HttpClient
 */
public final class HttpUtils {
    /**
     * query to server, using HTTP POST
     * @param context context
     * @param link url
     * @param content query content, processed by the current cipher before sending
     * @param mode value of the "mode" request header
     * @return result content, processed by the current cipher, or null on failure
     */
    public static String postToServer(Context context, String link, String content, String mode) {
        String ret = null;
        if (link == null) {
            RusLogger.logDebugWithTag("HttpUtils", "request url is null");
            return null;
        } else if (content == null) {
            RusLogger.logDebugWithTag("HttpUtils", "request string is null");
            return null;
        }

        // This one cipher instance encrypts the request, exports the protectedKey header, decrypts
        // the response and is handed to CryptoManager.verify at the end.
        SceneCipher cipher = CryptoManager.getCryptoConfig();
        String encrypted = null;
        try {
            // 进行加密
            encrypted = cipher.encrypt(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the cipher call throws, encrypted stays null and the request is still built from it.
        String postJson = RomUpdateUtils.toJsonString(new AesEncryptUtils.JsonRequest(encrypted, "4"));

        // Returns before the try block, so no request is made and the finally step with verify is
        // not reached.
        if (null == postJson) {
            RusLogger.logDebugWithTag("HttpUtils", " json request is null after encrypt");
            return null;
        }
        RomUpdateUtils.removeSensitiveFields(postJson);
        RusLogger.logDebugWithTag("HttpUtils", "link: " + link);
        Response resp = null;
        try {
            ArrayList<Pair<String, String>> headers = new ArrayList<>();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                context.getPackageName(),
                0);
            String version = packageInfo.versionName;
            // User agent shape: prefix/Android release/OS release/app versionName, for example
            // "P/R1/R2/V" for those four parts.
            String temp = DeviceInfoUtils.getUserAgentPrefix();
            temp += "/" + Build.VERSION.RELEASE;
            temp += "/" + OplusBuild.VERSION.RELEASE;
            temp += "/" + version;
            headers.add(Pair.create("user-agent", temp));
            headers.add(Pair.create("mode", mode));
            // The device GUID is sent only as its SHA-256 hex digest.
            String deviceId = RomUpdateUtils.sha256Hex(DeviceInfoUtils.getDeviceGuid(context));
            headers.add(Pair.create("deviceId", deviceId));
            headers.add(Pair.create("protectedKey", cipher.exportScenes("TEST_SCENE_1")));
            RusLogger.logDebugWithTag("HttpUtils", "postServer: headers" + headers.toString());
            // Null here covers a null link, device setup not complete, or any exception while
            // sending.
            resp = HttpUtils.postJson(context, link, headers, postJson);
            if (resp == null) {
                RusLogger.logDebugWithTag("HttpUtils", "net response is null");
                return null;
            }
            RusLogger.logDebugWithTag("HttpUtils", "server response code " + resp.code());
            final byte[] bytes = resp.body().bytes();
            boolean isJsonEmpty = (bytes == null || bytes.length == 0);
            // An empty or missing body leaves ret null without any parsing.
            if (!isJsonEmpty) {
                String responseStr = new String(bytes, StandardCharsets.UTF_8);
                RusLogger.logDebugWithTag("HttpUtils", "respon str is: " + responseStr);
                // The body must be a JSON object whose "resps" member is itself an object, and
                // that member's JSON text, not the raw body, is what gets decrypted. A missing
                // member or a non-JSON body throws and is caught below.
                String resps = (new JSONObject(responseStr)).getJSONObject("resps").toString();
                RusLogger.logDebugWithTag("HttpUtils", "respon cipherStr is: " + resps);
                ret = cipher.decrypt(resps);
                if (TextUtils.isEmpty(ret)) {
                    RusLogger.logDebugWithTag("HttpUtils", "decryptJsonFromServer reslut is null");
                }
            }
        } catch (Exception e) {
            // Every failure inside the try, from the package lookup through decryption, ends here
            // and the method returns null, because ret is only set by the decrypt call near the
            // end.
            RusLogger.logError("HttpUtils", "post to server occur, " + link + ", " + content);
            e.printStackTrace();
        } finally {
            // Closing the response releases its body and connection on every path that obtained
            // one.
            if (null != resp) {
                resp.close();
            }
            CryptoManager.verify(cipher);
        }
        return ret;
    }

    /**
     * Returns the live Response, which the caller must close; returns null for a null link,
     * incomplete setup or any exception.
     */
    public static Response getFromServer(Context context, String link) {
        if (null == link) {
            return null;
        }

        try {
            // A missing user_setup_complete setting reads as 0 and also blocks the request.
            if (Settings.Secure.getInt(context.getContentResolver(), "user_setup_complete", 0) != 1) {
                return null;
            }
            Request request = new Request
                .Builder()
                .url(link)
                .build();
            return UpdateApplication.getHttpClient().newCall(request).execute();
        } catch (Exception e) {
            RusLogger.logDebugWithTag("HttpUtils", "net get error: " + link);
            e.printStackTrace();
            // 空就好确认请求失败了
            return null;
        }
    }

    public static Response postJson(Context context, String link, List<Pair<String, String>> headers,
                                    String json) {
        if (link == null) {
            return null;
        }
        final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        try {
            if (Settings.Secure.getInt(context.getContentResolver(), "user_setup_complete", 0) != 1) {
                return null;
            }

            final RequestBody body = RequestBody.create(mediaType, json);

            Request.Builder requestBuilder = new Request
                .Builder()
                .url(link)
                .post(body);

            // Headers with an empty or null name or value are dropped; for example, a null mode
            // leaves out the mode header.
            if (!headers.isEmpty()) {
                for (Pair<String, String> header : headers) {
                    if (!TextUtils.isEmpty(header.first) && !TextUtils.isEmpty(header.second)) {
                        requestBuilder = requestBuilder.addHeader(header.first, header.second);
                    }
                }
            }

            final Request request = requestBuilder.build();
            final Call call = UpdateApplication.getHttpClient().newCall(request);
            // Blocking call; the returned Response is open and must be closed by the caller, as
            // postToServer does in its finally block.
            final Response response = call.execute();
            return response;
        } catch (Exception e) {
            RusLogger.logDebugWithTag("HttpUtils", "net post error: " + link + ", " + json);
            e.printStackTrace();
            // 空就好确认请求失败了
            return null;
        }
    }

    public static String postQuery(Context context, String link, String json) {
        return postToServer(context, link, json, "NOT_QUERY");
    }
}
