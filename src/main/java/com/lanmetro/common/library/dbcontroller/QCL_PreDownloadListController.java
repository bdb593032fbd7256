/*
 * Tracks which server files have been fetched into the local cache, keyed by server unique id and
 * file name, together with the NAS and cache timestamps of each. A single instance is shared
 * through getInstance and holds one database helper over the app's default database. insert and
 * query are synchronized on that instance, so concurrent callers run one at a time. insert
 * replaces any existing record for the key, and query reads it back or gives null.
 */
package com.lanmetro.common.library.dbcontroller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.common.library.database.QCL_PreDownloadListDatabase;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.database.data.QCL_PreDownloadInfo;
import com.lanmetro.debugtools.DebugLog;

/**
 * Records of the files fetched ahead into the cache (table cachefilelist), one row per server and
 * cache path.
 */
public class QCL_PreDownloadListController {

    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static QCL_PreDownloadListController mInstance = null;
    private QCL_SQLiteDatabaseManager mDatabaseManager = null;

    private QCL_PreDownloadListController(Context context) {
        // Uses the app's default database name and version rather than a file of its own.
        mDatabaseManager = new QCL_SQLiteDatabaseManager(context,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context), null,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));
    }

    public static synchronized QCL_PreDownloadListController getInstance(Context context) {
        if (mInstance == null) {
            // Keeps the application context rather than the caller's, so the long-lived singleton
            // holds no reference to a shorter-lived context.
            mInstance = new QCL_PreDownloadListController(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Replaces the record of the same server and file, if any.
     */
    public synchronized void insert(QCL_PreDownloadInfo info) {
        if (info == null) {
            return;
        }
        try {
            SQLiteDatabase db = mDatabaseManager.getWritableDatabase();
            db.beginTransaction();
            try {
                // Deleting and then inserting inside one transaction acts as an upsert: a second
                // insert for the same server and file leaves exactly one row. If the insert
                // throws, endTransaction rolls back the delete as well.
                db.delete(QCL_PreDownloadListDatabase.TABLENAME_CACHE_FILELIST,
                        QCL_PreDownloadListDatabase.COLUMNNAME_SERVER_UNIQUEID + "=? and " + QCL_PreDownloadListDatabase.COLUMNNAME_FILE_NAME + "=?",
                        new String[]{info.getmServeruniqueId(), info.getFileName()});
                ContentValues values = new ContentValues();
                values.put(QCL_PreDownloadListDatabase.COLUMNNAME_SERVER_UNIQUEID, info.getmServeruniqueId());
                values.put(QCL_PreDownloadListDatabase.COLUMNNAME_FILE_NAME, info.getFileName());
                values.put(QCL_PreDownloadListDatabase.COLUMNNAME_LAST_NAS_FILE_TIME, info.getmLastNASFileTime());
                values.put(QCL_PreDownloadListDatabase.COLUMNNAME_LAST_CACHE_FILE_TIME, info.getmLastCacheFileTime());
                db.insert(QCL_PreDownloadListDatabase.TABLENAME_CACHE_FILELIST, null, values);
                // Without this mark, endTransaction rolls back both the delete and the insert.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            // Errors are logged and dropped, so the caller cannot tell whether the record was
            // written.
            DebugLog.log(e);
        }
    }

    /**
     * Returns null when the file has no record or the query fails.
     */
    public synchronized QCL_PreDownloadInfo query(String serverUniqueId, String fileName) {
        QCL_PreDownloadInfo info = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDatabaseManager.getReadableDatabase();
            cursor = db.query(QCL_PreDownloadListDatabase.TABLENAME_CACHE_FILELIST, null,
                    QCL_PreDownloadListDatabase.COLUMNNAME_SERVER_UNIQUEID + "=? and " + QCL_PreDownloadListDatabase.COLUMNNAME_FILE_NAME + "=?",
                    new String[]{serverUniqueId, fileName}, null, null, null);
            // Only the first matching row is read; since insert keeps one row per key, there is at
            // most one.
            if (cursor != null && cursor.moveToFirst()) {
                info = new QCL_PreDownloadInfo();
                info.setmServeruniqueId(cursor.getString(cursor.getColumnIndex(QCL_PreDownloadListDatabase.COLUMNNAME_SERVER_UNIQUEID)));
                info.setFileName(cursor.getString(cursor.getColumnIndex(QCL_PreDownloadListDatabase.COLUMNNAME_FILE_NAME)));
                info.setmLastNASFileTime(cursor.getString(cursor.getColumnIndex(QCL_PreDownloadListDatabase.COLUMNNAME_LAST_NAS_FILE_TIME)));
                info.setmLastCacheFileTime(cursor.getString(cursor.getColumnIndex(QCL_PreDownloadListDatabase.COLUMNNAME_LAST_CACHE_FILE_TIME)));
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            // Only the cursor is closed here; the database belongs to the shared manager and stays
            // open for later calls.
            if (cursor != null) cursor.close();
        }
        return info;
    }
}
