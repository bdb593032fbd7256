package com.lanmetro.common.library.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Open helper of the library's shared database file. Every table of that file is created when the
 * file is made or opened, so a manager can open the file first whichever table it serves. When the
 * version rises, each table saves its rows (beforeUpgradeVersion), the tables are created again and
 * the rows go back in (afterUpgradeVersion).
 */
public class QCL_SQLiteDatabaseManager extends SQLiteOpenHelper {

    private static final String DEFAULT_DATABASE_NAME = "qsync_db";
    private static final int DEFAULT_DATABASE_VERSION = 4;

    /**
     * One lock for all managers: they are made per call and share the same files.
     */
    protected static final Object mDatabaseLock = new Object();

    protected Context mContext = null;

    public QCL_SQLiteDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    public static String getDefaultDatabaseName(Context context) {
        return DEFAULT_DATABASE_NAME;
    }

    public static int getDefaultDatabaseVersion(Context context) {
        return DEFAULT_DATABASE_VERSION;
    }

    /**
     * The tables of the shared file with their upgrade hooks. The transfer tables get an empty
     * server list: their upgrade keeps each row's server id as it is.
     */
    static QCL_IDatabaseInterface[] getDefaultTables() {
        return new QCL_IDatabaseInterface[]{
                new QCL_AutoLoginServerDatabase(),
                new QCL_AutoUploadDatabase(new ArrayList<HashMap<String, Object>>()),
                new QCL_AutoUploadMonitorFolderSelectDatabase(),
                new QCL_CloudDeviceListDatabase(),
                new QCL_DownloadDatabase(new ArrayList<HashMap<String, Object>>()),
                new QCL_FileInfoListDatabase(),
                new QCL_OfflineFileInfoDatabase(),
                new QCL_PreDownloadListDatabase(),
                new QCL_QfileServerExtraInfoDatabase(),
                new QCL_QgenieServerDatabase(),
                new QCL_QidInfoDatabase(),
                new QCL_QsyncLogDatabase(),
                new QCL_QsyncServerDatabase(),
                new QCL_QsyncTransferDatabase(),
                new QCL_UploadDatabase(new ArrayList<HashMap<String, Object>>())
        };
    }

    static String[] getDefaultCreateTableSql() {
        return new String[]{
                QCL_AutoLoginServerDatabase.CREATE_TABLE_SQL,
                QCL_AutoUploadDatabase.CREATE_TABLE_SQL,
                QCL_AutoUploadMonitorFolderSelectDatabase.CREATE_TABLE_SQL,
                QCL_CloudDeviceListDatabase.CREATE_TABLE_SQL,
                QCL_DownloadDatabase.CREATE_TABLE_SQL,
                QCL_FileInfoListDatabase.CREATE_TABLE_SQL,
                QCL_OfflineFileInfoDatabase.CREATE_TABLE_SQL,
                QCL_PreDownloadListDatabase.CREATE_TABLE_SQL,
                QCL_QfileServerExtraInfoDatabase.CREATE_TABLE_SQL,
                QCL_QgenieServerDatabase.CREATE_TABLE_SQL,
                QCL_QidInfoDatabase.CREATE_TABLE_SQL,
                QCL_QsyncLogDatabase.CREATE_TABLE_SQL,
                QCL_QsyncServerDatabase.CREATE_TABLE_SQL,
                QCL_QsyncTransferDatabase.CREATE_TABLE_SQL,
                QCL_UploadDatabase.CREATE_TABLE_SQL,
                QCL_ServerProfileListDatabaseManager.CREATE_TABLE_SQL,
                QCL_FileUpdateCenterDatabaseManager.CREATE_TABLE_SQL,
                QCL_KeepFileDateTimeDatabaseManager.CREATE_TABLE_SQL
        };
    }

    private static void createDefaultTables(SQLiteDatabase db) {
        for (String sql : getDefaultCreateTableSql()) {
            try {
                db.execSQL(sql);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            createDefaultTables(db);
        }
    }

    /**
     * The file may have been made by a manager that created only its own table.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            createDefaultTables(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        synchronized (mDatabaseLock) {
            upgradeTables(db, getDefaultTables(), getDefaultCreateTableSql(), oldVersion, newVersion);
        }
    }

    /**
     * Every table saves its rows first, then all tables are created again, then every table puts
     * its rows back. A table that fails is logged and the others go on.
     */
    protected static void upgradeTables(SQLiteDatabase db, QCL_IDatabaseInterface[] tables, String[] createTableSql, int oldVersion, int newVersion) {
        ArrayList<ArrayList<HashMap<String, Object>>> upgradeData = new ArrayList<ArrayList<HashMap<String, Object>>>();
        for (QCL_IDatabaseInterface table : tables) {
            ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
            try {
                table.beforeUpgradeVersion(db, dataList, oldVersion, newVersion);
            } catch (Exception e) {
                DebugLog.log(e);
            }
            upgradeData.add(dataList);
        }
        for (String sql : createTableSql) {
            try {
                db.execSQL(sql);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        for (int i = 0; i < tables.length; i++) {
            try {
                tables[i].afterUpgradeVersion(db, upgradeData.get(i), oldVersion, newVersion);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }
}
