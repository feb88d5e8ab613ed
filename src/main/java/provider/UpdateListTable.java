package provider;

import android.net.Uri;

/**
 * The update_list table of the romupdate provider.
 */
public final class UpdateListTable {
    public static final Uri CONTENT_URI = Uri.parse("content://com.oplus.romupdate.provider.db/update_list");
}
