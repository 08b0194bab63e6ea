/*
 * Defines the content URI, match codes and column names shared by the notification list provider
 * and its callers, plus the SQL that creates the single main_list table. Each row holds one stored
 * notification, identified by nt_map_key.
 */
package com.zalvilor.notifybox.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class NotificationContract {

    public static final String AUTHORITY = "com.zalvilor.notifybox.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/main");

    /**
     * Returned by the provider's UriMatcher: CODE_MAIN for the whole table, CODE_MAIN_ROW for a
     * single row addressed by id.
     */
    public static final int CODE_MAIN = 1;
    public static final int CODE_MAIN_ROW = 2;

    public static final class MainTable implements BaseColumns {
        public static final String TABLE_NAME = "main_list";
        public static final String COLUMN_NAME_MAP_KEY = "nt_map_key";
        public static final String COLUMN_NAME_NOTIFY_ID = "nt_id";
        public static final String COLUMN_NAME_PKG_NAME = "nt_pkgName";
        public static final String COLUMN_NAME_TITLE = "nt_title";
        public static final String COLUMN_NAME_TEXT = "nt_text";
        public static final String COLUMN_NAME_POST_TIME = "nt_posttime";
        public static final String COLUMN_NAME_TAG = "nt_tag";
        public static final String COLUMN_NAME_KEY = "nt_key";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.hawk.notifybox.list";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.hawk.notifybox.item";

        /**
         * Builds the schema with _id as an autoincrement key; nt_map_key and nt_pkgName are NOT
         * NULL, so an insert must supply both. IF NOT EXISTS makes running it again against an
         * existing table do nothing. The result is a StringBuffer, which has to be converted to a
         * String before it can be executed.
         */
        public static StringBuffer createTableSql() {
            StringBuffer sb = new StringBuffer();
            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(TABLE_NAME).append(" ( ");
            sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(COLUMN_NAME_MAP_KEY).append(" TEXT NOT NULL, ");
            sb.append(COLUMN_NAME_NOTIFY_ID).append(" INTEGER, ");
            sb.append(COLUMN_NAME_PKG_NAME).append(" TEXT NOT NULL, ");
            sb.append(COLUMN_NAME_TITLE).append(" TEXT, ");
            sb.append(COLUMN_NAME_TEXT).append(" TEXT, ");
            sb.append(COLUMN_NAME_POST_TIME).append(" INTEGER, ");
            sb.append(COLUMN_NAME_TAG).append(" TEXT, ");
            sb.append(COLUMN_NAME_KEY).append(" TEXT ");
            sb.append(");");
            return sb;
        }
    }
}
