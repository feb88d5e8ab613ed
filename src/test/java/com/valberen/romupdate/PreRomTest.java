/*
 * Tests the import of a preset config archive. Each test writes an encrypted archive to a fixed
 * path under the directory named by MY_MANIFEST_ROOT, sends the pre-ROM broadcast, and then
 * inspects the update table, the stored result preference, the broadcasts sent and the alarms set.
 * The archive is an outer zip holding infos.xml and an inner configs.zip, and the whole outer zip
 * is encrypted with AES in CTR mode. infos.xml records the inner zip's MD5, an Android version and
 * one code_info per inner entry with that entry's MD5. The helpers broadcast, rowCount, alarm,
 * setWifi and server come from AppHost.
 */
package com.valberen.romupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.valberen.romupdate.utils.PreferenceUtils;
import com.valberen.romupdate.utils.RomUpdateUtils;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import provider.UpdateListTable;

public class PreRomTest extends AppHost {
    // the project's preset key and IV (tempres.AesResourceDecryptor)
    private static final String KEY_HEX = "3b8e1f6a0c47d295e2a9b05c7f13d86e49a0c2f7b5e81d3a6c09f4b72e5d18a3";
    private static final String IV_HEX = "7e2c9a04f1b35d68c0a4e7f29b1d3c56";
    /**
     * Declared as text (code_is_text 1) in the preset, and read back unchanged from the xml column
     * in presetIsImported.
     */
    private static final byte[] TEXT = "<preset>1</preset>".getBytes(StandardCharsets.UTF_8);
    /**
     * Declared as not text (code_is_text 0), so the import handles one entry of each kind.
     */
    private static final byte[] BINARY = {9, 0, 8, 0};

    /**
     * Builds an in-memory zip in which entry i holds contents[i], so the two arrays must line up
     * by index.
     */
    private static byte[] zip(String[] names, byte[][] contents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(contents[i]);
                zip.closeEntry();
            }
        }
        // Runs after the try block because closing the stream writes the zip's central directory,
        // and without it the bytes are not a complete archive.
        return bytes.toByteArray();
    }

    /**
     * Takes the MD5 from the same bytes that go into the inner zip, so the per-entry check passes.
     * The file name equals the code name, which is also the inner entry's name.
     */
    private static String codeInfo(String code, byte[] content, String isText) {
        return "<code_info><product_name>ALL</product_name><code_name>" + code + "</code_name><code_md5>"
                + RomUpdateUtils.md5Hex(content) + "</code_md5><code_filename>" + code
                + "</code_filename><code_version>202601010000</code_version><code_is_text>" + isText
                + "</code_is_text></code_info>";
    }

    /** Puts the encrypted preset where the system image keeps it. */
    private static void preset(String androidVersion, String zipMd5) throws Exception {
        byte[] inner = zip(new String[] {"text_preset", "binary_preset"}, new byte[][] {TEXT, BINARY});
        // A null zipMd5 gives the real MD5 of the inner zip. Any other value forces the "zip_md5
        // does not match" case.
        String infos = "<?xml version=\"1.0\" encoding=\"utf-8\"?><infos><zip_md5>"
                + (zipMd5 != null ? zipMd5 : RomUpdateUtils.md5Hex(inner)) + "</zip_md5><android_version>"
                + androidVersion + "</android_version><os_version>OS</os_version><ota_prefix></ota_prefix>"
                + codeInfo("text_preset", TEXT, "1") + codeInfo("binary_preset", BINARY, "0") + "</infos>";
        byte[] outer = zip(new String[] {"infos.xml", "configs.zip"},
                new byte[][] {infos.getBytes(StandardCharsets.UTF_8), inner});
        // CTR with no padding gives ciphertext exactly as long as the outer zip, and decryption
        // uses the same key and IV.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(KEY_HEX), "AES"), new IvParameterSpec(hex(IV_HEX)));
        File file = new File(System.getenv("MY_MANIFEST_ROOT"), "etc/oplus/prerom_tempres/temp_res");
        // Creates the preset directory inside the test environment so that Files.write does not
        // fail on a missing parent.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), cipher.doFinal(outer));
    }

    private void preRomUpdate() throws Exception {
        broadcast(new Intent("com.oplus.romupdate.pre_romupdate"));
    }

    /**
     * A clean import stores both inner entries (two rows), announces success by broadcast, arms
     * the post-ROM alarm and saves a result containing "result":3. The second half then runs the
     * post-ROM check directly.
     */
    @Test
    public void presetIsImported() throws Exception {
        preset("Android15", null);
        preRomUpdate();
        try (Cursor cursor = app.getContentResolver().query(UpdateListTable.CONTENT_URI, new String[] {"xml"},
                "filterName=?", new String[] {"text_preset"}, null)) {
            cursor.moveToFirst();
            assertEquals("<preset>1</preset>", cursor.getString(0));
        }
        assertEquals(2, rowCount());
        boolean announced = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            announced |= "oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS".equals(intent.getAction());
        }
        assertTrue(announced);
        assertNotNull(alarm("com.valberen.romupdate.post_romupdate"));
        assertTrue(PreferenceUtils.getStringPref(app, "pref.prerom_update_result", "").contains("\"result\":3"));

        // the post-ROM check that the alarm starts reports its own result, not the preset's
        writeConfig("text_config", "<a/>".getBytes(StandardCharsets.UTF_8));
        // Turns Wi-Fi on before the post-ROM broadcast so the check can reach the fake server.
        setWifi(true);
        broadcast(new Intent("com.valberen.romupdate.post_romupdate"));
        List<String> results = server.received("Upgrade_Result");
        // Reads only the last Upgrade_Result, because earlier reports may also be in the list.
        assertTrue(results.get(results.size() - 1).contains("\"version\":\"4\",\"result\":1,\"errorType\":0"));
    }

    /**
     * When the table already has a row, the import is skipped: only the inserted row remains, and
     * no result preference is written, so the null default comes back.
     */
    @Test
    public void tableThatHoldsRowsIsLeftAlone() throws Exception {
        preset("Android15", null);
        ContentValues values = new ContentValues();
        values.put("filterName", "kept");
        app.getContentResolver().insert(UpdateListTable.CONTENT_URI, values);
        preRomUpdate();
        assertEquals(1, rowCount());
        assertNull(PreferenceUtils.getStringPref(app, "pref.prerom_update_result", null));
    }

    @Test
    public void presetThatDoesNotMatchWritesNothing() throws Exception {
        // A preset for a different Android version writes no rows, and its reason is kept in the
        // result preference.
        preset("Android9", null);
        preRomUpdate();
        assertEquals(0, rowCount());
        assertTrue(PreferenceUtils.getStringPref(app, "pref.prerom_update_result", "").contains("version does not match"));

        // A wrong zip_md5 is refused in the same way, even though the version now matches.
        preset("Android15", "0123456789abcdef0123456789abcdef");
        preRomUpdate();
        assertEquals(0, rowCount());
        assertTrue(PreferenceUtils.getStringPref(app, "pref.prerom_update_result", "").contains("zip_md5 does not match"));

        // a good preset on the same instance is kept as a success
        preset("Android15", null);
        preRomUpdate();
        assertEquals(2, rowCount());
        // The check is on the end of the JSON so that the error fields also show no error.
        assertTrue(PreferenceUtils.getStringPref(app, "pref.prerom_update_result", "")
                .endsWith("\"result\":3,\"errorType\":0,\"errorKey\":\"default_error_key\"}"));
    }
}
