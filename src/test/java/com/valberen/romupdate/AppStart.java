package com.valberen.romupdate;

import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import provider.UpdateListTable;

/**
 * Runs the app as a device would (README: the start command): the app is created from the
 * manifest, the host does its part, then the receiver gets BOOT_COMPLETED and the filter-check
 * alarm against the update server stand-in serving stubs/server-configs. Not a test: surefire
 * runs it only when asked for by name.
 */
public class AppStart extends AppHost {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Settings.System.putString(app.getContentResolver(), "log_switch_type", "1");
        app.getContentResolver().notifyChange(Settings.System.getUriFor("log_switch_type"), null);
        server.setConfigDir(new File("stubs/server-configs"));
        setWifi(true);

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        broadcast(new Intent("com.oplus.romupdate.broadcast.rom_update_filter_check"));

        try (Cursor cursor = app.getContentResolver().query(UpdateListTable.CONTENT_URI,
                new String[] {"filterName", "version", "md5"}, null, null, null)) {
            System.out.println("update_list now holds " + cursor.getCount() + " rows:");
            while (cursor.moveToNext()) {
                System.out.println("  " + cursor.getString(0) + " version " + cursor.getString(1) + " md5 " + cursor.getString(2));
            }
        }
    }
}
