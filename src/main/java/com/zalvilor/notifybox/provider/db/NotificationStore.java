/*
 * Wraps ContentResolver calls on NotificationContract.CONTENT_URI so callers can save, list and
 * delete stored notifications without handling URIs or column names. Every method catches
 * exceptions and prints them, returning 0 or null instead of throwing. save works as an upsert
 * keyed on the notification's unique key: it updates an existing row first and inserts only when
 * none matched.
 */
package com.zalvilor.notifybox.provider.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvilor.notifybox.core.NotificationInfo;
import com.zalvilor.notifybox.provider.NotificationContract;
import com.zalvilor.notifybox.provider.NotificationContract.MainTable;

/**
 * Provide access to notifications permanently storage.
 */
public class NotificationStore {

    /**
     * Taken from the context given to the constructor; every method goes through it, so each call
     * reaches NotificationListProvider.
     */
    private ContentResolver resolver;


    public NotificationStore(Context context){
        if(resolver == null){
            resolver = context.getContentResolver();
        }
    }

    /**
     * Returns the number of rows removed, or 0 when none matched or the call failed. Of the delete
     * methods, only this one is synchronized.
     */
    public synchronized int deleteByMapKey(String key){
        int affectedRow = 0;
        try{
            affectedRow = resolver.delete(NotificationContract.CONTENT_URI,NotificationContract.MainTable.COLUMN_NAME_MAP_KEY+"=?",
                    new String[]{key});
        }catch (Exception e){
            e.printStackTrace();
        }

        return affectedRow;
    }

    public int deleteAll(){
        int affectedRow = 0;
        try{
            affectedRow = resolver.delete(NotificationContract.CONTENT_URI,null,null);
        }catch (Exception e){
            e.printStackTrace();
        }

        return affectedRow;
    }

    public int deleteByPackage(String pkgName){
        int affectedRow = 0;
        try{
            affectedRow = resolver.delete(NotificationContract.CONTENT_URI,NotificationContract.MainTable.COLUMN_NAME_PKG_NAME+"=?",
                    new String[]{pkgName});
        }catch (Exception e){
            e.printStackTrace();
        }

        return affectedRow;
    }

    /**
     * Holds only the fields that may change for an existing notification. The notify id, map key
     * and package name are added in save on the insert path only, so an update never rewrites a
     * row's identity.
     */
    private ContentValues toContentValues(NotificationInfo info){
        ContentValues values = new ContentValues();
        values.put(MainTable.COLUMN_NAME_TITLE,info.getTitle());
        values.put(MainTable.COLUMN_NAME_TEXT,info.getText());
        values.put(MainTable.COLUMN_NAME_POST_TIME,Long.valueOf(info.getPostTime()));
        values.put(MainTable.COLUMN_NAME_TAG,info.getTag());
        values.put(MainTable.COLUMN_NAME_KEY,info.getKey());
        return values;
    }

    /**
     * Anything other than a non-null NotificationInfo yields 0.
     */
    public int save(Object object){
        if(object != null){
            int id = 0;
            try{
                if(object instanceof NotificationInfo){
                    NotificationInfo info = (NotificationInfo)object;
                    ContentValues values = toContentValues(info);

                    // update returns the number of matched rows. Any positive count means the row
                    // already existed and is returned as is, so the result can exceed 1 when
                    // several rows share the key.
                    id = resolver.update(NotificationContract.CONTENT_URI,values,MainTable.COLUMN_NAME_MAP_KEY+"=?",new String[]{info.getUniqueKey()});

                    if(id > 0){
                        return id;
                    }

                    // These columns are added only now; nt_map_key and nt_pkgName must be non-null
                    // because the table declares them NOT NULL.
                    values.put(MainTable.COLUMN_NAME_NOTIFY_ID,Integer.valueOf(info.getId()));
                    values.put(MainTable.COLUMN_NAME_MAP_KEY,info.getUniqueKey());
                    values.put(MainTable.COLUMN_NAME_PKG_NAME,info.getPackageName());

                    Uri uri = resolver.insert(NotificationContract.CONTENT_URI,values);
                    // The insert path reports 1 for a returned row URI with an id segment and 0
                    // otherwise; the new row id itself is not returned.
                    id = (uri != null && !TextUtils.isEmpty(uri.getLastPathSegment())) ? 1 : 0;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            return id;
        }
        return 0;
    }

    public Cursor queryAll(){
        Cursor cursor = null;
        try{
            // Sorted newest first by post time. The cursor is null when the query fails, and the
            // caller owns it and must close it.
            cursor = resolver.query(NotificationContract.CONTENT_URI,null,null,null,MainTable.COLUMN_NAME_POST_TIME+" desc");
        }catch (Exception e){
            e.printStackTrace();
        }

        return cursor;
    }


}
