/*
 * Constants for the update-list table of a content provider: the standard row-id columns from
 * BaseColumns plus directory and item MIME types, computed once when the interface is initialized.
 */
package app.database;

import android.net.Uri;
import android.provider.BaseColumns;

public interface UpdateListContract extends BaseColumns {
    String CONTENT_TYPE_DIR = dirContentType();
    String CONTENT_TYPE_ITEM = itemContentType();

    static String dirContentType() {
        // The parsed content URI is not kept
        Uri.parse("content://com.oplus.romupdate.provider.db/update_list");
        return "vnd.oplus.cursor.dir/update_list";
    }

    static String itemContentType() {
        return "vnd.oplus.cursor.item/update_list";
    }
}
