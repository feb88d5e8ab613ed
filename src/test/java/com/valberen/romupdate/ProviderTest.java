/*
 * Exercises the update-list content provider through two authorities that serve the same table. A
 * row inserted through either authority is read back by ID through the first one, which shows they
 * share rows. The tests also cover MIME types, batch operations, and refusal of writes from a
 * different UID.
 */
package com.valberen.romupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;

public class ProviderTest extends AppHost {
    private static final Uri OPLUS = Uri.parse("content://com.oplus.romupdate.provider.db/update_list");
    private static final Uri NEARME = Uri.parse("content://com.nearme.romupdate.provider.db/update_list");

    /**
     * Builds a row with a fixed version of "1". Only the name and xml vary between tests.
     */
    private ContentValues row(String name, String xml) {
        ContentValues values = new ContentValues();
        values.put("filterName", name);
        values.put("version", "1");
        values.put("xml", xml);
        return values;
    }

    /**
     * Returns null when no row matches, which lets the test assert that a delete worked.
     */
    private String xmlOf(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {"xml"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void rowsGoInAndOutThroughBothAuthorities() {
        ContentResolver resolver = app.getContentResolver();
        // Inserts through each authority in turn but always reads through the first, by the ID
        // parsed from the returned item URI.
        for (Uri table : new Uri[] {OPLUS, NEARME}) {
            Uri item = resolver.insert(table, row("a", "<a/>"));
            long id = ContentUris.parseId(item);
            Uri oplusItem = ContentUris.withAppendedId(OPLUS, id);
            assertEquals("<a/>", xmlOf(oplusItem));
            // An update through the item URI changes exactly the one row.
            assertEquals(1, resolver.update(item, row("a", "<b/>"), null, null));
            assertEquals("<b/>", xmlOf(oplusItem));
            assertEquals("vnd.oplus.cursor.dir/update_list", resolver.getType(table));
            assertEquals("vnd.oplus.cursor.item/update_list", resolver.getType(item));
            // Deletes with both the ID in the URI and a name selection, and one row is removed.
            assertEquals(1, resolver.delete(item, "filterName=?", new String[] {"a"}));
            assertNull(xmlOf(oplusItem));
        }
    }

    @Test
    public void applyBatchRunsEveryOperation() throws Exception {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(OPLUS).withValues(row("a", "<a/>")).build());
        operations.add(ContentProviderOperation.newInsert(OPLUS).withValues(row("b", "<b/>")).build());
        // applyBatch returns one result per operation: two inserts give two results and two rows.
        assertEquals(2, app.getContentResolver().applyBatch("com.oplus.romupdate.provider.db", operations).length);
        try (Cursor cursor = app.getContentResolver().query(OPLUS, null, null, null, null)) {
            assertEquals(2, cursor.getCount());
        }
    }

    @Test
    public void otherCallersMayNotWrite() {
        // Makes the provider see a caller UID other than the app's own, and both insert and delete
        // then throw SecurityException.
        ShadowProcess.setUid(10123);
        try {
            app.getContentResolver().insert(OPLUS, row("a", "<a/>"));
            fail();
        } catch (SecurityException expected) {
        }
        try {
            app.getContentResolver().delete(NEARME, null, null);
            fail();
        } catch (SecurityException expected) {
        }
    }
}
