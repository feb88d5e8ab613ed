/*
 * Exposes the single update_list SQLite table through a content provider. A static registry gives
 * the table two UriMatcher codes, one for the whole table and one for a row id, and forUri records
 * on the calling thread which of the two matched. The CRUD methods read that kind to decide
 * whether to add an _id condition to the selection. Insert, update and delete check the caller's
 * uid and package first and notify observers only when rows changed, while query skips that check.
 * applyBatch wraps the parent's batch handling in a single database transaction.
 */
package com.valberen.romupdate.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;

import app.database.RomUpdateDatabaseHelper;
import app.database.UpdateListContract;

import com.valberen.romupdate.utils.PatchUtils;
import com.valberen.romupdate.utils.QueryBuilder;
import com.valberen.romupdate.utils.RusLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class RomUpdateProvider extends ContentProvider {

    private static final String TAG = "RomUpdateProvider";

    /**
     * Only the first query in the process logs the caller's uid and pid.
     */
    private static boolean firstQuery = true;

    static {
        // registers the update_list table with the uri matcher
        new TableUriEntry(UpdateListContract.CONTENT_TYPE_DIR, UpdateListContract.CONTENT_TYPE_ITEM);
    }

    /**
     * Called only for row URIs ("update_list/#"), so parseId reads a numeric last segment: for
     * .../update_list/7 an empty selection becomes "_id=7", and a non-empty one is joined with
     * "_id=7" through QueryBuilder.and.
     */
    private String buildSelection(Uri uri, String selection) {
        long itemId = ContentUris.parseId(uri);
        if (!TextUtils.isEmpty(selection)) {
            QueryBuilder builder = new QueryBuilder(selection);
            builder.and("_id=" + itemId);
            selection = builder.toString();
        } else {
            selection = "_id=" + itemId;
        }
        return selection;
    }

    /**
     * Registry that ties UriMatcher codes to a table name and its MIME types, filled in by the
     * static initializer.
     */
    private static final class TableUriEntry {

        // match code -> entry
        private static final HashMap<Integer, TableUriEntry> tablesByCode = new HashMap<>();

        /**
         * Codes start at 1, so an unmatched URI (UriMatcher.NO_MATCH, -1) finds no entry in
         * tablesByCode.
         */
        private static final AtomicInteger nextCode = new AtomicInteger(1);

        private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        private final int dirCode;

        private final int itemCode;

        private final String tableName;

        // per binder thread, so concurrent calls on other uris do not change it
        private final ThreadLocal<Integer> matchType = ThreadLocal.withInitial(() -> 0);

        private final String dirMimeType;

        private final String itemMimeType;

        /**
         * Each construction takes two consecutive codes, so the first entry gets dir code 1 and
         * item code 2. The table name and authority are fixed whatever MIME types are passed.
         */
        TableUriEntry(String dirMimeType, String itemMimeType) {
	    tableName = "update_list";
            this.dirMimeType = dirMimeType;
            this.dirCode = nextCode.getAndIncrement();
            this.itemMimeType = itemMimeType;
            this.itemCode = nextCode.getAndIncrement();
            tablesByCode.put(dirCode, this);
            tablesByCode.put(itemCode, this);
            uriMatcher.addURI("com.oplus.romupdate.provider.db", "update_list", this.dirCode);
            uriMatcher.addURI("com.oplus.romupdate.provider.db", "update_list/#", this.itemCode);
        }

        /**
         * Must be called before getMatchType or getMimeType on the same thread, because the
         * thread-local otherwise keeps the kind left by an earlier call on that thread. An
         * unmatched URI returns null and leaves the thread-local unchanged.
         */
        public static TableUriEntry forUri(Uri uri) {
            int code = uriMatcher.match(uri);
            TableUriEntry entry = tablesByCode.get(code);
            if (entry != null) {
                // 1 marks a whole-table URI and 2 marks a single-row URI.
                entry.matchType.set(code == entry.dirCode ? 1 : code == entry.itemCode ? 2 : 0);
            }
            return entry;
        }

        /**
         * forUri sets only 1 or 2, which select the directory or item MIME type; the initial 0
         * yields null.
         */
        public final String getMimeType() {
            int mt = matchType.get();
            if (mt == 1) {
                return dirMimeType;
            } else if (mt == 2) {
                return itemMimeType;
            } else if (mt == 3) {
                return dirMimeType;
            } else if (mt == 4) {
                return itemMimeType;
            } else {
                return null;
            }
        }

        public final int getMatchType() {
            return this.matchType.get();
        }

    }

    /**
     * Uids 1000 (system) and 0 (root) pass without a package check. Any other uid must come from
     * one of two listed packages, otherwise a SecurityException aborts the write before the
     * database is touched.
     */
    private void checkCallerPermission(int uid) {
        String pkg = getCallingPackage();
        RusLogger.logDebugWithTag(TAG, "calling package is: " + pkg);
        if (uid != 1000 && uid != 0) {
            if (!"com.oplus.romupdate".equals(pkg) && !"com.example.readromupdatedb".equals(pkg)) {
                throw new SecurityException("Permission denial: romupdate provider can not be modified by package:" + pkg);
            }
        } else {
	    RusLogger.logDebugWithTag(TAG, "uid is " + uid + ", can write");
        }
    }

    /**
     * Synchronized so concurrent binder calls fetch the database from the helper one at a time.
     */
    public final synchronized SQLiteDatabase getDatabase() {
        return RomUpdateDatabaseHelper.getDatabase(getContext());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uid = Binder.getCallingUid();
	RusLogger.logDebugWithTag(TAG, "delete oplus uid = " + uid);
        TableUriEntry entry = TableUriEntry.forUri(uri);
        PatchUtils.checkState(entry != null);

        checkCallerPermission(uid);

        // Read right after forUri on this thread, so it reflects this call's URI.
        int type = entry.getMatchType();
        if (type == 2) {
            selection = buildSelection(uri, selection);
        }

        String tb = entry.tableName;
        // With a null selection and a whole-table URI, SQLite deletes every row.
        int count = getDatabase().delete(tb, selection, selectionArgs);
        if (count > 0) {
            // Observers are notified on the caller's URI only when at least one row was removed.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        TableUriEntry entry = TableUriEntry.forUri(uri);
        return entry != null ? entry.getMimeType() : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uid = Binder.getCallingUid();
        // Strips the user part of a multi-user uid: 1010123 becomes 10123, and a system uid in
        // user 10 (1001000) becomes 1000 and passes the permission check.
        int appuid = (uid % 100000);
        RusLogger.logDebugWithTag(TAG, "insert oplus uid = " + appuid + "(" + uid + ")");
        TableUriEntry entry = TableUriEntry.forUri(uri);
        PatchUtils.checkState(entry != null);

        checkCallerPermission(appuid);
        String tb = entry.tableName;
        Objects.requireNonNull(uri);

        SQLiteDatabase db = getDatabase();
        long rowId;
        Uri returnUri = null;
        // Null values return a null URI without touching the table.
        if (values == null) {
	    RusLogger.logDebugWithTag(TAG, "values is null when insert to table");
        } else {
	    rowId = db.insert(tb, null, values);
	    // SQLiteDatabase.insert returns -1 on failure; otherwise a new row 5 gives
	    // .../update_list/5, which is also the URI that gets notified.
	    returnUri = rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
	    if (returnUri != null) {
                getContext().getContentResolver().notifyChange(returnUri, null);
	    }
        }
        return returnUri;
    }

    @Override
    public boolean onCreate() {
	RusLogger.logDebugWithTag(TAG, "create db");
        // Opens the database at provider creation so the first request does not pay that cost.
        getDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projectionValue, String selection, String[] selectionArgs, String sortOrder) {
        if (firstQuery) {
	    RusLogger.logDebugWithTag(TAG, "first query uid:" + Binder.getCallingUid() + ", pid=" + Binder.getCallingPid());
            firstQuery = false;
        }

        TableUriEntry entry = TableUriEntry.forUri(uri);
        PatchUtils.checkState(entry != null);

        int type = entry.getMatchType();
        if (type == 2) {
            selection = buildSelection(uri, selection);
        }
        PatchUtils.checkState(!TextUtils.isEmpty(entry.tableName));
        // No grouping or having clause is used; the projection and sort order pass straight to
        // SQLite.
        return getDatabase().query(entry.tableName, projectionValue, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uid = Binder.getCallingUid();
        // Same per-user reduction as in insert, so uid 1010123 is checked as 10123.
        int appuid = (uid % 100000);
        RusLogger.logDebugWithTag(TAG, "insert oplus uid = " + appuid + "(" + uid + ")");

        TableUriEntry entry = TableUriEntry.forUri(uri);
        PatchUtils.checkState(entry != null);

        checkCallerPermission(appuid);

        int type = entry.getMatchType();
        if (type == 2) {
	    selection = buildSelection(uri, selection);
        }
        String tb = entry.tableName;
        int count = 0;
        SQLiteDatabase db = getDatabase();
        if (values == null) {
	    RusLogger.logDebugWithTag(TAG, "values is null when update to table");
        } else {
	    // Returns the number of rows changed; observers are notified on the caller's URI only when
	    // it is positive.
	    count = db.update(tb, values, selection, selectionArgs);
	    if (count > 0) {
	        getContext().getContentResolver().notifyChange(uri, null);
	    }
        }
        return count;
    }

    @Override
    public final ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
