/*
 * Drives the push message path. push encrypts a JSON message with AES-CBC under the app's push key
 * and IV, Base64-encodes it, starts UpdatePushService with globalId "g1" and the content, and then
 * runs pending services. Tests read the arrive record preference, which starts with the global ID
 * and a match flag separated by %, along with alarms and fake-server requests. From these they
 * tell whether a message matched the device filters and whether a check ran at once or was
 * scheduled. Feedback and registration are driven through PushUtils directly.
 */
package com.valberen.romupdate.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.Settings;

import com.valberen.romupdate.AppHost;
import com.valberen.romupdate.service.UpdatePushService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import provider.UpdateListTable;

public class PushTest extends AppHost {
    /**
     * A message body with every filter empty and expectVersion "2". Tests append OSes,
     * operatorLimitType and randomTime, or replace one field, to make a single filter decide.
     */
    private static final String MATCHING = "\"action\":\"queryRusUpdate\",\"busCode\":\"cfg\",\"expectVersion\":\"2\","
            + "\"imeiLimit\":\"\",\"operators\":[],\"androids\":[],\"otaPrefixes\":[],\"productNames\":[],"
            + "\"otaVersionRegex\":\"\"";

    /** The push service starts the app's message service with the message. */
    private void push(String json) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(AesEncryptUtils.PUSH_KEY), "AES"),
                new IvParameterSpec(Base64.getDecoder().decode(AesEncryptUtils.PUSH_IV)));
        String content = Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        app.startService(new Intent(app, UpdatePushService.class).putExtra("globalId", "g1").putExtra("content", content));
        runServices();
    }

    private String record() {
        // An empty string means no record was written.
        return PreferenceUtils.getStringPref(app, "pref.push_arrive_record", "");
    }

    @Test
    public void matchingQueryMessageChecksAtOnce() throws Exception {
        // the device's last two id characters, cd, fall in the range c0 to cf
        PreferenceUtils.setStringPref(app, "pref.openid_guid", "1234abcd");
        // Widens imeiLimit to the range c0-cf, which holds the device's last two ID characters.
        push("{" + MATCHING.replace("\"imeiLimit\":\"\"", "\"imeiLimit\":\"c0-cf\"")
                + ",\"OSes\":[],\"operatorLimitType\":-1,\"randomTime\":0}");
        // Flag 1 marks a match. A feedback alarm is armed, and one Query_Update is sent right away
        // because randomTime is 0.
        assertTrue(record().startsWith("g1%1%"));
        assertNotNull(alarm("com.oplus.romupdate.push_feedback_DEEP_SLEEP_WHITE_IN_MOBILE"));
        assertEquals(1, server.received("Query_Update").size());
        // Reads the default shared-preferences file directly. The default of true means a false
        // result proves the flag was written as false.
        assertFalse(app.getSharedPreferences(app.getPackageName() + "_preferences", 0)
                .getBoolean("pref.filter_check_alarm_set_by_push", true));
    }

    @Test
    public void randomTimeArmsTheCheckWithinItsHours() throws Exception {
        long now = System.currentTimeMillis();
        push("{" + MATCHING + ",\"OSes\":[],\"operatorLimitType\":-1,\"randomTime\":2}");
        ShadowAlarmManager.ScheduledAlarm alarm = alarm("com.oplus.romupdate.broadcast.rom_update_filter_check");
        // randomTime 2 puts the alarm between now + 120 000 ms (2 minutes) and that plus 2 hours,
        // with 5 s of slack, and no query is sent yet.
        assertTrue(alarm.triggerAtTime >= now + 120_000L && alarm.triggerAtTime <= now + 120_000L + 2 * 3600_000L + 5000);
        assertTrue(server.received("Query_Update").isEmpty());
    }

    @Test
    public void eachFilterCanBlock() throws Exception {
        ContentValues row = new ContentValues();
        row.put("filterName", "cfg");
        row.put("version", "3");
        // A device ID ending in "ff" lies outside the 00-0f range used by the first blocking
        // message.
        PreferenceUtils.setStringPref(app, "pref.openid_guid", "ff");
        // Each message changes one filter from MATCHING: an IMEI range that misses, no OSes list,
        // operator type 1 with another operator, operator types 0 and 5, and an OTA regex of V9.*.
        // Each one must record flag 0.
        String[] blocking = {
            MATCHING.replace("\"imeiLimit\":\"\"", "\"imeiLimit\":\"00-0f\"") + ",\"OSes\":[],\"operatorLimitType\":-1",
            MATCHING + ",\"operatorLimitType\":-1",
            MATCHING + ",\"OSes\":[],\"operatorLimitType\":1,\"operators\":[\"other\"]",
            MATCHING + ",\"OSes\":[],\"operatorLimitType\":0",
            MATCHING + ",\"OSes\":[],\"operatorLimitType\":5",
            MATCHING.replace("\"otaVersionRegex\":\"\"", "\"otaVersionRegex\":\"V9.*\"") + ",\"OSes\":[],\"operatorLimitType\":-1",
        };
        for (String json : blocking) {
            push("{" + json + "}");
            assertTrue(json, record().startsWith("g1%0%"));
        }
        // A stored cfg row at version 3, while the message expects 2, blocks an otherwise matching
        // message. No query is sent.
        app.getContentResolver().insert(UpdateListTable.CONTENT_URI, row);
        push("{" + MATCHING + ",\"OSes\":[],\"operatorLimitType\":-1}");
        assertTrue(record().startsWith("g1%0%"));
        assertTrue(server.received("Query_Update").isEmpty());
    }

    @Test
    public void unreadableMessageWritesNoRecord() throws Exception {
        // Content that cannot be read leaves no record at all, not even a flag-0 record.
        push("not json");
        assertEquals("", record());
    }

    @Test
    public void feedbackClearsTheRecordOrCountsThreeFailures() throws Exception {
        // Preloads an arrive record so the feedback broadcast has something to send.
        PreferenceUtils.setStringPref(app, "pref.push_arrive_record", "g1%1%5");
        app.sendBroadcast(new Intent("com.oplus.romupdate.push_feedback_DEEP_SLEEP_WHITE_IN_MOBILE").setPackage(app.getPackageName()));
        runServices();
        // The feedback is sent off the test thread, so the test polls up to 100 × 50 ms = 5 s for
        // the record to clear.
        for (int i = 0; i < 100 && !record().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("", record());
        assertTrue(server.received("Push_Feedback").get(0).contains("\"md5\":\"g1\""));

        PreferenceUtils.setStringPref(app, "pref.push_arrive_record", "g1%1%5");
        // With the server failing, each send adds one to pref.feedback_result_time. The third
        // failure drops the record and resets the count to 0.
        server.setFailing(true);
        PushUtils.sendPushArriveFeedback(app);
        assertEquals(1, PreferenceUtils.getIntPref(app, "pref.feedback_result_time", 0));
        PushUtils.sendPushArriveFeedback(app);
        assertEquals(2, PreferenceUtils.getIntPref(app, "pref.feedback_result_time", 0));
        PushUtils.sendPushArriveFeedback(app);
        assertEquals("", record());
        assertEquals(0, PreferenceUtils.getIntPref(app, "pref.feedback_result_time", 0));
    }

    @Test
    public void registrationStoresTheFirstIdOnly() {
        // An ID already stored is kept when registering again.
        String first = PreferenceUtils.getStringPref(app, "pref.register_id", "UNKNOWN");
        PushUtils.registerPush(app);
        assertEquals(first, PreferenceUtils.getStringPref(app, "pref.register_id", "UNKNOWN"));

        PreferenceUtils.removePrefEntry(app, "pref.register_id");
        // After the stored ID is removed, registration with push_register_code set to 1 stores
        // nothing, so the UNKNOWN default is read back.
        Settings.Global.putInt(app.getContentResolver(), "push_register_code", 1);
        PushUtils.registerPush(app);
        assertEquals("UNKNOWN", PreferenceUtils.getStringPref(app, "pref.register_id", "UNKNOWN"));
    }
}
