/*
 * Lets callers reach the same table through a legacy provider authority: each CRUD method rewrites
 * that authority inside the URI to the one the parent's UriMatcher registers, then delegates to
 * the parent unchanged. Without the rewrite, the parent's TableUriEntry.forUri would find no entry
 * for a legacy URI, and getType would return null. A URI that already uses the registered
 * authority contains no legacy text and passes through as it is. Change notifications sent by the
 * parent therefore use the rewritten URI, not the one the caller passed.
 */
package com.valberen.romupdate.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class RomUpdateContentProvider extends RomUpdateProvider {
    
    @Override
    public final boolean onCreate() {
        // The parent's onCreate opens the database eagerly; the result is still reported as true.
        super.onCreate();
        return true;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        // com.nearme.romupdate.provider.db -> com.oplus.romupdate.provider.db
        uri = Uri.parse(uri.toString().replace("com.nearme.romupdate.provider.db", "com.oplus.romupdate.provider.db"));
        return super.delete(uri, selection, selectionArgs);
    }

    @Override
    public final String getType(Uri uri) {
        // com.nearme.romupdate.provider.db -> com.oplus.romupdate.provider.db
        uri = Uri.parse(uri.toString().replace("com.nearme.romupdate.provider.db", "com.oplus.romupdate.provider.db"));
        return super.getType(uri);
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        // com.nearme.romupdate.provider.db -> com.oplus.romupdate.provider.db
        uri = Uri.parse(uri.toString().replace("com.nearme.romupdate.provider.db", "com.oplus.romupdate.provider.db"));
        return super.insert(uri, values);
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // com.nearme.romupdate.provider.db -> com.oplus.romupdate.provider.db
        uri = Uri.parse(uri.toString().replace("com.nearme.romupdate.provider.db", "com.oplus.romupdate.provider.db"));
        // Queries reach the parent after the rewrite too, but they bypass the caller check that
        // the parent applies to writes.
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // com.nearme.romupdate.provider.db -> com.oplus.romupdate.provider.db
        uri = Uri.parse(uri.toString().replace("com.nearme.romupdate.provider.db", "com.oplus.romupdate.provider.db"));
        return super.update(uri, values, selection, selectionArgs);
    }
}
