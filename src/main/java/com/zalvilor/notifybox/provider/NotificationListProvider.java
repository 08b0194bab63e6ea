/*
 * Exposes the main_list table through a ContentProvider so the rest of the app reads and writes
 * notifications by URI. A UriMatcher maps the table URI and a numeric row URI to the codes from
 * NotificationContract. Every operation switches on that code and rejects unknown URIs, and for
 * the row form it adds an _id condition ahead of the caller's selection. Database access goes
 * through the shared DatabaseHelper instance, and each change calls notifyChange so cursors
 * registered in query learn of it.
 */
package com.zalvilor.notifybox.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvilor.notifybox.provider.database.DatabaseHelper;

import java.util.HashMap;

public class NotificationListProvider extends ContentProvider {
    private UriMatcher uriMatcher;
    private DatabaseHelper dbHelper;

    /**
     * Maps every column to itself; when a query passes a null projection, SQLiteQueryBuilder
     * expands it to exactly these columns.
     */
    private static HashMap<String, String> projectionMap = new HashMap<String, String>();

    static {
        projectionMap.put(NotificationContract.MainTable._ID, NotificationContract.MainTable._ID);
        projectionMap.put(NotificationContract.MainTable.COLUMN_NAME_MAP_KEY,
                NotificationContract.MainTable.COLUMN_NAME_MAP_KEY);
        projectionMap.put(NotificationContract.MainTable.COLUMN_NAME_NOTIFY_ID,
                NotificationContract.MainTable.COLUMN_NAME_NOTIFY_ID);
        projectionMap.put(NotificationContract.MainTable.COLUMN_NAME_PKG_NAME,
                NotificationContract.MainTable.COLUMN_NAME_PKG_NAME);
        projectionMap.put(NotificationContract.MainTable.COLUMN_NAME_TITLE,
                NotificationContract.MainTable.COLUMN_NAME_TITLE);
        projectionMap.put(NotificationContract.MainTable.COLUMN_NAME_TEXT,
                NotificationContract.MainTable.COLUMN_NAME_TEXT);
        projectionMap.put(NotificationContract.MainTable.COLUMN_NAME_POST_TIME,
                NotificationContract.MainTable.COLUMN_NAME_POST_TIME);
        projectionMap.put(NotificationContract.MainTable.COLUMN_NAME_TAG,
                NotificationContract.MainTable.COLUMN_NAME_TAG);
        projectionMap.put(NotificationContract.MainTable.COLUMN_NAME_KEY,
                NotificationContract.MainTable.COLUMN_NAME_KEY);
    }

    @Override
    public boolean onCreate() {
        dbHelper = DatabaseHelper.getInstance(getContext());
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(NotificationContract.AUTHORITY, "/main", NotificationContract.CODE_MAIN);
        // The # wildcard matches only a numeric segment, so the id later read with
        // getPathSegments().get(1) is digits before it is concatenated into SQL.
        uriMatcher.addURI(NotificationContract.AUTHORITY, "/main/#", NotificationContract.CODE_MAIN_ROW);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (uriMatcher.match(uri)) {
            case NotificationContract.CODE_MAIN:
                type = NotificationContract.MainTable.CONTENT_TYPE;
                break;
            case NotificationContract.CODE_MAIN_ROW:
                type = NotificationContract.MainTable.CONTENT_ITEM_TYPE;
                break;
            default:
                // Unknown URIs throw instead of returning a null type.
                throw new RuntimeException("Unkown Uri :" + uri);
        }
        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case NotificationContract.CODE_MAIN:
                builder.setTables(NotificationContract.MainTable.TABLE_NAME);
                builder.setProjectionMap(projectionMap);
                break;
            case NotificationContract.CODE_MAIN_ROW:
                builder.setTables(NotificationContract.MainTable.TABLE_NAME);
                builder.setProjectionMap(projectionMap);
                // For .../main/7 this adds _id=7, which the builder combines with the caller's
                // selection using AND.
                builder.appendWhere(NotificationContract.MainTable._ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor so a notifyChange on this URI, or on a row URI under it, marks the
        // cursor's data as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        if (initialValues != null) {
            // The caller's values are copied before the insert, so the caller's object is not
            // modified.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        switch (uriMatcher.match(uri)) {
            // Only the table URI accepts inserts; a row URI falls to the default branch and
            // throws.
            case NotificationContract.CODE_MAIN:
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                long rowId = db.insert(NotificationContract.MainTable.TABLE_NAME, "", values);
                // SQLiteDatabase.insert returns -1 on failure, which is turned into an
                // SQLException. Example: a new row 5 yields .../main/5, which is both notified and
                // returned.
                if (rowId > 0) {
                    Uri rowUri = ContentUris.withAppendedId(uri, rowId);
                    getContext().getContentResolver().notifyChange(rowUri, null);
                    return rowUri;
                }
                throw new SQLException("Failed to insert row into :" + uri);
            default:
                // Validate the requested uri
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String rowId = "";
        switch (uriMatcher.match(uri)) {
            case NotificationContract.CODE_MAIN:
                // A null selection deletes every row; the returned count is the number of rows
                // removed.
                count = db.delete(NotificationContract.MainTable.TABLE_NAME, selection, selectionArgs);
                break;
            case NotificationContract.CODE_MAIN_ROW:
                rowId = uri.getPathSegments().get(1);
                // Example: .../main/7 with selection nt_pkgName=? becomes _id=7 AND
                // (nt_pkgName=?), and selectionArgs still bind only to the caller's placeholders.
                count = db.delete(NotificationContract.MainTable.TABLE_NAME, NotificationContract.MainTable._ID + "=" + rowId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the request URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String rowId = "";
        switch (uriMatcher.match(uri)) {
            case NotificationContract.CODE_MAIN:
                count = db.update(NotificationContract.MainTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case NotificationContract.CODE_MAIN_ROW:
                rowId = uri.getPathSegments().get(1);
                count = db.update(NotificationContract.MainTable.TABLE_NAME, values, NotificationContract.MainTable._ID + "=" + rowId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Unlike delete, this notifies the table URI whichever URI was used, and also when count
        // is 0.
        getContext().getContentResolver().notifyChange(NotificationContract.CONTENT_URI, null);
        return count;
    }
}
