/*
 * Stores map tiles as blobs in SQLite tables named by level and 300 by 300 block of row and
 * column, and reads config and extent text from the first config row. The constructor either
 * copies a bundled itile.db asset to a database2 folder on external storage and opens it directly,
 * or falls back to the SQLiteDBHelper singleton. Each read raises a tile's FREQ by one, and each
 * write inserts with FREQ 1 or updates with freq + 1. When the file reaches a size limit, a
 * background thread deletes rows still at FREQ 1 and runs VACUUM.
 */
package com.mellelin.mmap.helper;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.mellelin.mmap.commons.Util;
import com.mellelin.mmap.database.SQLiteDBHelper;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 本地离线缓存管理：离线地图的浏览与本地缓存，采取sqlite存储结构
 */
public class TileCacheDBManager {
    /**
     * Every query, insert, update and delete goes through this handle, whichever constructor path
     * opened it.
     */
    private SQLiteDatabase mDB;
    /**
     * Must match the table SQLiteDBHelper.onCreate creates.
     */
    private static final String TILEMAP_CONFIG_TABLENAME = "TILEMAP_CONFIG";
    private SQLiteDBHelper mDBHelper;

    private static final String TILE_TABLENAME = "SCTile";
    /**
     * Set before the release thread starts and cleared when it ends, so a second call does not
     * start another release while one runs.
     */
    private boolean _isreleasing = false;
    /**
     * Null until getTablesName succeeds; after that the list is reused, so tile tables added later
     * are not seen by either release method.
     */
    private ArrayList<String> _tablesname = null;
    /**
     * Whole megabytes from integer division, e.g. 5,500,000 bytes / 1024 / 1024 gives 5.
     */
    private long _dbfilesize = 0;

    public TileCacheDBManager(Context context) {
        // Uses the helper singleton under its default database name.
        mDBHelper = SQLiteDBHelper.Instance(context);
        mDB = mDBHelper.getReadableDatabase();
    }

    public TileCacheDBManager(Context context, String dbname) {
        boolean isDBFileExist = false;
        // The copy is tried only while external storage is mounted; otherwise control goes
        // straight to the helper fallback.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String mDBPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/database2";
            File mDBDic = new File(mDBPath);
            String mDBFilePath = mDBDic + "/" + dbname;
            File mDBFile = new File(mDBFilePath);
            if (!mDBDic.exists()) {
                // mkdir creates only the last folder, which is enough because the external storage
                // root already exists.
                mDBDic.mkdir();
            }
            if (!mDBFile.exists()) { // 数据库文件非本地,复制数据库文件到SD卡
                try {
                    InputStream inStr = context.getAssets().open("itile.db");
                    // A result above zero from Util.CopyFile counts as success; any other result
                    // or an exception leaves isDBFileExist false.
                    if (Util.CopyFile(inStr, mDBFilePath) > 0) {
                        isDBFileExist = true;
                        Log.i("TileCacheManager", String.format("copy file %s susccessful!", mDBFilePath));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                isDBFileExist = true;
            }
            if (isDBFileExist) {
                _dbfilesize = mDBFile.length() / 1024 / 1024;
                // Opened directly on the file, so SQLiteDBHelper.onCreate does not run and the
                // file must already hold its tables.
                mDB = SQLiteDatabase.openOrCreateDatabase(mDBFile, null);
            }
        }
        if (!isDBFileExist) {//数据库文件拷贝失败
            // If the singleton already exists, it keeps its first name and dbname is ignored.
            mDBHelper = SQLiteDBHelper.Instance(context, dbname);
            mDB = mDBHelper.getReadableDatabase();
        }
    }

    public long getCacheFileSize() {
        // Recomputes from the file on disk when a path is known; otherwise it returns the last
        // stored value.
        if (mDB != null && mDB.getPath() != null && mDB.getPath().length() > 0) {
            File mDBFile = new File(mDB.getPath());
            _dbfilesize = mDBFile.length() / 1024 / 1024;
        }
        return _dbfilesize;
    }

    public String getDBFilePath() {
        return mDB.getPath();
    }

    /**
     * 获取指定层行列的缓存瓦片
     *
     * @param level 瓦片层
     * @param row   行
     * @param col   列
     * @return 瓦片数据，失败返回null
     */
    @SuppressLint("SimpleDateFormat")
    public Tile getOfflineCacheFile(int level, int row, int col) {
        Tile mTile = null;
        // The block's table must already exist; a missing table makes the query throw, and the
        // method returns null.
        String mTileTableName = getTileTableName(level, row, col);
        if (mTileTableName == null || mTileTableName.length() < 1) {
            return mTile;
        }

        Cursor mCur = null;

        boolean mGetTileSuccess = false;
        int mFreq = 0;
        try {
            String sqlSelect = String.format("select TILES,RTIME,FREQ from %s where L = ? and R = ? and C = ?", mTileTableName);
            mCur = mDB.rawQuery(sqlSelect, new String[]{String.valueOf(level), String.valueOf(row),
                    String.valueOf(col)});
            // With no matching row it returns null; the finally block still closes the cursor, and
            // FREQ is left alone.
            if (mCur.getCount() < 1) {
                return null;
            }
            if (mCur.moveToFirst()) {
                byte[] data = mCur.getBlob(mCur.getColumnIndex("TILES"));
                // RTIME must be in yyyy-MM-dd HH:mm:ss; a parse failure lands in the catch,
                // returns null and skips the FREQ update.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mCur.getString(mCur.getColumnIndex("RTIME")));
                mTile = new Tile(level, row, col, data, date);
                mFreq = mCur.getInt(mCur.getColumnIndex("FREQ"));
                // The returned Tile keeps the stored count, e.g. 3, while the database is raised
                // to 4 below.
                mTile.setFreq(mFreq);
                mGetTileSuccess = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            mTile = null;
        } finally {
            if (mCur != null) {
                mCur.close();
            }
            // Runs after the cursor is closed; a failed update is only printed, and the tile is
            // still returned.
            if (mGetTileSuccess) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("freq", mFreq + 1);
                    mDB.update(mTileTableName, cv, "l = ? and r = ? and c = ?", new String[]{String.valueOf(level), String.valueOf(row),
                            String.valueOf(col)});
                    Log.i("getOfflineCacheFile", String.format("tile(%s,%s,%s) old freq is %s,new freq is %s", level, row, col, mFreq, mFreq + 1));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return mTile;
    }


    /**
     * Same write as addOfflineCacheFile, without the cache size check.
     */
    public boolean updateFreqOnCache(Tile tile) {
        String mTileTableName = getTileTableName(tile.getLevel(), tile.getRow(), tile.getColumn());
        if (mTileTableName == null || mTileTableName.length() < 1) {
            return false;
        }
        boolean result = true;
        try {
            if (tile.getFreq() == 0) {
                ContentValues cv = new ContentValues();
                cv.put("l", tile.getLevel());
                cv.put("r", tile.getRow());
                cv.put("c", tile.getColumn());
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateStr = dateFormat.format(tile.getTime());
                cv.put("rtime", dateStr);
                cv.put("tiles", tile.getTile());
                cv.put("freq", 1);
                // insert reports failure as -1, which becomes false.
                result = mDB.insert(mTileTableName, null, cv) != -1;
            } else {
                ContentValues cv = new ContentValues();
                cv.put("tiles", tile.getTile());
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateStr = dateFormat.format(tile.getTime());
                cv.put("rtime", dateStr);
                cv.put("freq", tile.getFreq() + 1);
                // The affected row count is not checked, so result stays true even when no row
                // matched.
                mDB.update(mTileTableName, cv, "l = ? and r = ? and c = ?", new String[]{String.valueOf(tile.getLevel()), String.valueOf(tile.getRow()),
                        String.valueOf(tile.getColumn())});
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }


    /**
     * 添加离线缓存文件
     *
     * @param tile      瓦片
     * @param cachesize 缓存文件大小上限(MB)，达到此大小时在后台释放低频缓存记录
     * @return 成功--true，失败--false
     */
    public boolean addOfflineCacheFile(Tile tile, long cachesize) {
        String mTileTableName = getTileTableName(tile.getLevel(), tile.getRow(), tile.getColumn());
        if (mTileTableName == null || mTileTableName.length() < 1) {
            return false;
        }
        boolean result = true;
        File mDBFile = new File(mDB.getPath());
        // Integer megabytes, e.g. a 99.9 MB file counts as 99 and does not yet reach a limit of
        // 100.
        long mFileSize = mDBFile.length() / 1024 / 1024;
        Log.i("addOfflineCacheFile", String.format("dbfile size is %s MB", mFileSize));
        // Example: a limit of 100 with a 100 MB file starts the release, and this tile is still
        // written right away below.
        if (cachesize <= mFileSize) {
            if (!_isreleasing) {
                _isreleasing = true;
                //开启一条线程进行释放操作
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The release starts one second after the thread does; an interrupt
                            // only cuts the wait short.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (releaseDBSpace()) {
                            Log.i("releaseDBSpace", "成功释放缓冲数据库表空间");
                        } else {
                            Log.i("releaseDBSpace", "释放缓冲数据库表空间失败");
                        }
                        // Cleared on success or failure, so a later call over the limit can start
                        // another release.
                        _isreleasing = false;
                    }
                }).start();
            }
        }
        try {
            // A freq of 0 means a new row starting at FREQ 1; any other value overwrites blob and
            // time and stores freq + 1.
            if (tile.getFreq() == 0) {
                ContentValues cv = new ContentValues();
                cv.put("l", tile.getLevel());
                cv.put("r", tile.getRow());
                cv.put("c", tile.getColumn());
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateStr = dateFormat.format(tile.getTime());
                cv.put("rtime", dateStr);
                cv.put("tiles", tile.getTile());
                cv.put("freq", 1);
                result = mDB.insert(mTileTableName, null, cv) != -1;
            } else {
                ContentValues cv = new ContentValues();
                cv.put("tiles", tile.getTile());
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateStr = dateFormat.format(tile.getTime());
                cv.put("rtime", dateStr);
                cv.put("freq", tile.getFreq() + 1);
                mDB.update(mTileTableName, cv, "l = ? and r = ? and c = ?", new String[]{String.valueOf(tile.getLevel()), String.valueOf(tile.getRow()),
                        String.valueOf(tile.getColumn())});
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }


    /**
     * Tiles are split into tables by level and 300x300 blocks of row/col, by integer division.
     * Example: level 5, row 650, col 299 gives SCTile_L5_C0_R2.
     */
    private String getTileTableName(int level, int row, int col) {
        String mTileTableName = null;
        try {
            // Integer division truncates toward zero, so rows -299 to 299 all fall in block 0.
            int mRow = row / 300;
            int mCol = col / 300;
            mTileTableName = String.format("%s_L%s_C%s_R%s", TILE_TABLENAME, level, mCol, mRow);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mTileTableName;
    }

    /**
     * 获取缓存的瓦片地图配置信息
     *
     * @return 配置信息，失败返回null
     */
    public String getTileMapCacheConfigInfo() {
        // Only the row with id 1 is read; any error, such as a missing table, returns null.
        String sqlSelect = String.format("select config from %s where id = 1", TILEMAP_CONFIG_TABLENAME);
        Cursor mCur = null;
        try {
            mCur = mDB.rawQuery(sqlSelect, null);
            if (mCur.getCount() < 1) {
                return null;
            }
            String config = "";
            // Only the first row is taken; a null CONFIG value comes back as null.
            while (mCur.moveToNext()) {
                int colIndex = mCur.getColumnIndex("CONFIG");
                config = mCur.getString(colIndex);
                break;
            }
            return config;
        } catch (Exception ex) {
            return null;
        } finally {
            if (mCur != null) {
                mCur.close();
            }
        }
    }

    /**
     * 获取缓存的瓦片地图全图范围
     *
     * @return 全图范围，失败返回null
     */
    public String getTileMapFullExtent() {
        // Same lookup as the config method, but for the FULLEXTENT column of row 1.
        String sqlSelect = String.format("select FULLEXTENT from %s where id = 1", TILEMAP_CONFIG_TABLENAME);
        Cursor mCur = null;
        try {
            mCur = mDB.rawQuery(sqlSelect, null);
            if (mCur.getCount() < 1) {
                return null;
            }
            String config = "";
            while (mCur.moveToNext()) {
                int colIndex = mCur.getColumnIndex("FULLEXTENT");
                config = mCur.getString(colIndex);
                break;
            }
            return config;
        } catch (Exception ex) {
            return null;
        } finally {
            if (mCur != null) {
                mCur.close();
            }
        }
    }

    /**
     * 获取所有瓦片数据表的表名
     *
     * @return 成功--true，失败--false
     */
    @SuppressLint("DefaultLocale")
    public boolean getTablesName() {
        // Lists every table in the file sorted by name; only those starting with the tile prefix
        // are kept.
        String sqlSelect = "SELECT name FROM sqlite_master WHERE type='table' order by name";
        Cursor mCur = null;
        try {
            mCur = mDB.rawQuery(sqlSelect, null);
            if (mCur.getCount() < 1) {
                // Leaves _tablesname unchanged, so a release call then returns false.
                return false;
            }
            _tablesname = new ArrayList<>();
            while (mCur.moveToNext()) {
                String mTableName = mCur.getString(mCur.getColumnIndex("name"));
                // The prefix test ignores case, so sctile_... tables match as well.
                if (mTableName.toUpperCase().startsWith(TILE_TABLENAME.toUpperCase())) {
                    _tablesname.add(mTableName);
                }
            }
            // True even when no tile table matched, giving an empty list and a release that only
            // runs VACUUM.
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (mCur != null) {
                mCur.close();
            }
        }
    }


    @SuppressLint("DefaultLocale")
    public boolean releaseDBSpace() {
        Log.i("releaseDBSpace", "begin releasing...");
        if (_tablesname == null) {
            if (!getTablesName()) {
                return false;
            }
        }
        if (_tablesname == null) {
            return false;
        }
        try {
            for (int i = 0; i < _tablesname.size(); i++) {
                String mTableName = _tablesname.get(i);
                Log.i("releaseDBSpace", String.format("releasing table %s ...", mTableName));
                // A read or an update raises FREQ to 2 or more, so only rows written once with
                // FREQ 1 and not used since are removed.
                mDB.delete(mTableName, "FREQ = 1", null);
            }
            Log.i("releaseDBSpace", "VACUUM......");
            mDB.execSQL("VACUUM");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Empties every listed tile table, restarts its AUTOINCREMENT count, then runs VACUUM.
     */
    public boolean releaseAllDBSpace() {
        Log.i("releaseAllDBSpace", "begin releasing...");
        if (_tablesname == null) {
            if (!getTablesName()) {
                return false;
            }
        }
        if (_tablesname == null) {
            return false;
        }
        try {
            for (int i = 0; i < _tablesname.size(); i++) {
                String mTableName = _tablesname.get(i);
                Log.i("releaseAllDBSpace", String.format("releasing table %s ...", mTableName));
                mDB.delete(mTableName, null, null);
                // Sets the table's sqlite_sequence counter to 0 so new ids start again from 1; an
                // error here returns false after earlier rows are already deleted.
                mDB.execSQL("update sqlite_sequence set seq=0 where name=?", new Object[]{mTableName});
            }
            Log.i("releaseAllDBSpace", "VACUUM......");
            mDB.execSQL("VACUUM");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public void closeDB() {
        // Closes only an open handle; the SQLiteDBHelper singleton stays cached.
        if (mDB != null) {
            if (mDB.isOpen()) {
                mDB.close();
            }
        }
    }


}
