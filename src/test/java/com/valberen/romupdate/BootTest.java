/*
 * Checks what a BOOT_COMPLETED broadcast does to the update_list table, depending on whether an
 * OTA succeeded and whether the recorded product name or OS version changed. After a boot that
 * clears the table, the pre-romupdate alarm is armed. Firing the OTA work alarm then announces the
 * table's current configs in one broadcast. A boot without an OTA keeps the rows and arms no OTA
 * work alarm. An empty table alone is enough to arm the pre-romupdate alarm.
 */
package com.valberen.romupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.Settings;

import com.valberen.romupdate.utils.PreferenceUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import provider.UpdateListTable;

public class BootTest extends AppHost {
    private static final String PRE_ROM = "com.oplus.romupdate.pre_romupdate";
    private static final String OTA_WORK = "oplus.intent.action.RUS_OTA_UPGRADE_WORK";

    /**
     * Inserts a row with only its filterName set, through the provider, as the app sees it.
     */
    private void insert(String name) {
        ContentValues values = new ContentValues();
        values.put("filterName", name);
        app.getContentResolver().insert(UpdateListTable.CONTENT_URI, values);
    }

    private void otaSucceeded() {
        // Setting both global settings to 1 marks the last boot as a successful OTA.
        Settings.Global.putInt(app.getContentResolver(), "ota_update_type", 1);
        Settings.Global.putInt(app.getContentResolver(), "ota_update_succ", 1);
    }

    @Test
    public void bootAfterOtaOnAnotherProductClearsTheTableAndReannouncesConfigs() throws Exception {
        otaSucceeded();
        PreferenceUtils.setStringPref(app, "last_record_product_name", "other_product");
        insert("old_config");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, rowCount());
        assertNotNull(awaitAlarm(PRE_ROM));

        insert("a_config");
        insert("b_config");
        // Sending the alarm's PendingIntent acts like the alarm firing; runServices then starts
        // the services it asks for.
        alarm(OTA_WORK).operation.send();
        runServices();
        ArrayList<String> names = null;
        // When more than one success broadcast was sent, names holds the list from the last one.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS".equals(intent.getAction())) {
                names = intent.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST");
            }
        }
        assertEquals(Arrays.asList("a_config", "b_config"), names);
    }

    @Test
    public void bootAfterOtaToAnotherOsVersionClearsTheTable() throws Exception {
        otaSucceeded();
        PreferenceUtils.setStringPref(app, "last_record_os_version", "OSV0.9.0");
        insert("old_config");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, rowCount());
    }

    @Test
    public void bootWithoutOtaKeepsTheTable() throws Exception {
        // The recorded product name equals the test device's default product, so no product change
        // is seen.
        PreferenceUtils.setStringPref(app, "last_record_product_name", "robolectric");
        insert("old_config");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, rowCount());
        assertNull(alarm(OTA_WORK));
    }

    @Test
    public void bootWithAnEmptyTableArmsThePreRomImport() throws Exception {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(awaitAlarm(PRE_ROM));
    }
}
