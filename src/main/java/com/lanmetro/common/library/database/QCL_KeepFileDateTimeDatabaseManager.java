package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.Hashtable;

/**
 * Keeps the local last-modified times of the folder-sync files when folder sync is turned off, so
 * that a later initial sync can tell a file that only got a new time from one really changed.
 */
public class QCL_KeepFileDateTimeDatabaseManager extends QCL_SQLiteDatabaseManager {

    public static final String TABLENAME_KEEP_FILE_DATE_TIME = "KeepFileDateTimeTable";
    private static final String COLUMNNAME_SERVER_UNIQUEID = "server_unique_id";
    private static final String COLUMNNAME_FILE_PATH = "file_path";
    private static final String COLUMNNAME_FILE_DATE_TIME = "file_date_time";

    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_KEEP_FILE_DATE_TIME + " ("
            + "_id INTEGER primary key autoincrement, "
            + COLUMNNAME_SERVER_UNIQUEID + " text not null, "
            + COLUMNNAME_FILE_PATH + " text not null, "
            + COLUMNNAME_FILE_DATE_TIME + " text"
            + ");";

    public QCL_KeepFileDateTimeDatabaseManager(Context context) {
        super(context, getDefaultDatabaseName(context), null, getDefaultDatabaseVersion(context));
    }

    public void clearAllData() {
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock) {
            try {
                db.delete(TABLENAME_KEEP_FILE_DATE_TIME, null, null);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Copies every folder-sync file of the offline file table (its NAS path and local last-modified
     * time in epoch milliseconds). Folders and files without a local time are left out.
     */
    public void insertFileDateTime() {
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock) {
            Cursor cursor = null;
            db.beginTransaction();
            try {
                cursor = db.query(QCL_OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE,
                        new String[]{"server_unique_id", "from_path", "file_name", "local_file_last_modify_time"},
                        "folder_sync_type=? and (content_type is null or content_type!=?)",
                        new String[]{String.valueOf(QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC.ordinal()), "Folder"},
                        null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String fromPath = cursor.getString(1);
                        String fileName = cursor.getString(2);
                        String dateTime = cursor.getString(3);
                        if (fromPath == null || fileName == null || fileName.isEmpty() || dateTime == null || dateTime.isEmpty())
                            continue;
                        ContentValues values = new ContentValues();
                        values.put(COLUMNNAME_SERVER_UNIQUEID, cursor.getString(0));
                        values.put(COLUMNNAME_FILE_PATH, (fromPath.endsWith("/") ? fromPath : fromPath + "/") + fileName);
                        values.put(COLUMNNAME_FILE_DATE_TIME, dateTime);
                        db.insert(TABLENAME_KEEP_FILE_DATE_TIME, null, values);
                    } while (cursor.moveToNext());
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                if (cursor != null) cursor.close();
                db.endTransaction();
            }
        }
    }

    /**
     * The kept times of the server's files at or below folderPath, keyed by full NAS path. Empty
     * when nothing was kept or the query fails. The database is closed before returning.
     */
    public Hashtable<String, String> getFileDateTime(String serverUniqueId, String folderPath) {
        Hashtable<String, String> result = new Hashtable<String, String>();
        Cursor cursor = null;
        try {
            String folder = folderPath == null ? "" : folderPath;
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLENAME_KEEP_FILE_DATE_TIME, new String[]{COLUMNNAME_FILE_PATH, COLUMNNAME_FILE_DATE_TIME},
                    COLUMNNAME_SERVER_UNIQUEID + "=? and substr(" + COLUMNNAME_FILE_PATH + ", 1, ?)=?",
                    new String[]{String.valueOf(serverUniqueId), String.valueOf(folder.length()), folder},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String dateTime = cursor.getString(1);
                    if (dateTime != null) {
                        result.put(cursor.getString(0), dateTime);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) cursor.close();
            close();
        }
        return result;
    }
}
