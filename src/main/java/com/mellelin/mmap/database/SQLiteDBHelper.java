/*
 * Opens or creates a SQLite database through SQLiteOpenHelper and, when the file is first created,
 * builds the one table for tile map configuration rows. The two Instance methods share one static
 * helper, so the first call fixes the context and database name, and later calls return that same
 * helper whatever they pass.
 */
package com.mellelin.mmap.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 离线文件数据库帮助工具类：创建数据库，创建表格
 */
public class SQLiteDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "iTile.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Must stay equal to the config table name TileCacheDBManager queries, since both build SQL
     * from their own copy.
     */
    private final String TILEMAP_CONFIG_TABLENAME = "TILEMAP_CONFIG";

    private static SQLiteDBHelper mInstance;

    public SQLiteDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    public SQLiteDBHelper(Context context, String dbname) {
        super(context, dbname, null, DATABASE_VERSION);
    }

    /**
     * Synchronized, so two threads cannot each build a helper. If mInstance was already made by
     * the other overload, the same helper is returned.
     */
    public static synchronized SQLiteDBHelper Instance(Context context) {
        if (mInstance == null) {
            mInstance = new SQLiteDBHelper(context);
        }
        return mInstance;
    }

    public static synchronized SQLiteDBHelper Instance(Context context, String dbname) {
        if (mInstance == null) {
            mInstance = new SQLiteDBHelper(context, dbname);
        }
        return mInstance;
    }

    public String getTileMapConfigTableName() {
        return this.TILEMAP_CONFIG_TABLENAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs this only for a new database; IF NOT EXISTS also lets it run
        // against a file that already has the table.
        String str_table = String.format(
                "CREATE TABLE IF NOT EXISTS %s(ID INTEGER PRIMARY KEY AUTOINCREMENT,TABLENAME VARCHAR(200),TILENAME VARCHAR(200),CONFIG VARCHAR(4000),DESCRIPTION VARCHAR(4000),FULLEXTENT VARCHAR(4000))",
                TILEMAP_CONFIG_TABLENAME);
        db.execSQL(str_table);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public synchronized void close() {
        super.close();
    }

}
