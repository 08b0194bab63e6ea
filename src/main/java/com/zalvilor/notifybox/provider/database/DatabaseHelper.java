/*
 * Opens and versions the SQLite database file main_list.db, which holds the notification list
 * table, through one helper shared across the process. The schema comes from
 * NotificationContract.MainTable.createTableSql. onCreate runs it when the file is first created.
 * onUpgrade drops main_list and runs it again inside one transaction, so a version bump discards
 * every stored row.
 */
package com.zalvilor.notifybox.provider.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.provider.NotificationContract;

/**
 * 数据库辅助类
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * 数据库版本
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * 数据库名
     */
    private static final String DATABASE_NAME = "main_list.db";

    /**
     * 单例实例
     */
    private static DatabaseHelper instance = null;


    private DatabaseHelper(Context context) {

        // SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file, and
        // raising it makes the next open call onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    public static DatabaseHelper getInstance(Context context) {
        // Double-checked locking takes the lock only while no helper exists, so only the first
        // caller's context reaches SQLiteOpenHelper and later contexts are ignored.
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * 创建数据库
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        Logger.debugTrace("DatabaseHelper  onCreate");

        db.execSQL(NotificationContract.MainTable.createTableSql().toString());

    }

    /**
     * 版本升级时删除旧表并重新建表
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Logger.debugTrace("onUpgrade oldVersion=" + oldVersion + " newVersion = " + newVersion);

        try {
            // endTransaction in the finally block commits only if setTransactionSuccessful was
            // reached, so a failed drop or create is rolled back and the exception is only
            // printed.
            db.beginTransaction();
            db.execSQL("DROP TABLE IF EXISTS main_list");
            db.execSQL(NotificationContract.MainTable.createTableSql().toString());
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();

        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            db.endTransaction();
        }
    }

}
