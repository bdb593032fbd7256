package com.lanmetro.common.library.database.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.common.library.database.QCL_IDatabaseInterface;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.database.QCL_SyncedViewDatabase;
import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared queries of the Qsync file tables (transfer status, offline files, synced view). Each
 * table hands its name and key column names through a QCL_QsyncBaseDatabaseColumn. Methods that
 * return a Cursor leave the database open; the caller closes the cursor.
 */
public class QCL_QsyncBaseDatabase extends QCL_SQLiteDatabaseManager {

    /**
     * Table name and key columns of one Qsync file table.
     */
    public static abstract class QCL_QsyncBaseDatabaseColumn {

        protected abstract String getTableName();

        protected abstract String getCOLUMNNAME_NAS_USER_ID();

        protected abstract String getCOLUMNNAME_SERVER_UNIQUEID();

        protected abstract String getCOLUMNNAME_FILE_NAME();

        protected abstract String getCOLUMNNAME_FROM_PATH();

        protected abstract String getCOLUMNNAME_NASUID();
    }

    private static final String COLUMNNAME_TO_PATH = "to_path";

    public QCL_QsyncBaseDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * The synced view table lives in a file of its own; the tables of the shared file are upgraded
     * together by the base class.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (getDefaultDatabaseName(mContext).equals(getDatabaseName())) {
            super.onUpgrade(db, oldVersion, newVersion);
            return;
        }
        synchronized (mDatabaseLock) {
            upgradeTables(db, new QCL_IDatabaseInterface[]{new QCL_SyncedViewDatabase()},
                    new String[]{QCL_SyncedViewDatabase.CREATE_TABLE_SQL}, oldVersion, newVersion);
        }
    }

    public Cursor basequeryAll(QCL_QsyncBaseDatabaseColumn column) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(column.getTableName(), null, null, null, null, null, null);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return cursor;
    }

    /**
     * Rows of one NAS user with the given path and name. Returns null if the query fails.
     */
    public Cursor basequery(QCL_QsyncBaseDatabaseColumn column, String nasUid, String nasUserUid, String fromPath, String fileName) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(column.getTableName(), null,
                    column.getCOLUMNNAME_NASUID() + "=? and " + column.getCOLUMNNAME_NAS_USER_ID() + "=? and "
                            + column.getCOLUMNNAME_FROM_PATH() + "=? and " + column.getCOLUMNNAME_FILE_NAME() + "=?",
                    new String[]{String.valueOf(nasUid), String.valueOf(nasUserUid), String.valueOf(fromPath), String.valueOf(fileName)},
                    null, null, null);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return cursor;
    }

    /**
     * Rows of one transfer: server, source, destination, name and NAS user. Returns null if the
     * query fails.
     */
    public Cursor basequery(QCL_QsyncBaseDatabaseColumn column, String serverUniqueId, String fromPath, String toPath, String fileName, String nasUserUid) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(column.getTableName(), null,
                    column.getCOLUMNNAME_SERVER_UNIQUEID() + "=? and " + column.getCOLUMNNAME_FROM_PATH() + "=? and "
                            + COLUMNNAME_TO_PATH + "=? and " + column.getCOLUMNNAME_FILE_NAME() + "=? and "
                            + column.getCOLUMNNAME_NAS_USER_ID() + "=?",
                    new String[]{String.valueOf(serverUniqueId), String.valueOf(fromPath), String.valueOf(toPath),
                            String.valueOf(fileName), String.valueOf(nasUserUid)},
                    null, null, null);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return cursor;
    }

    /**
     * True when a row with that server, NAS user, path and name exists. When both NAS ids are null,
     * any row of the table makes this true. The database is closed before returning.
     */
    public boolean basequeryFileExist(QCL_QsyncBaseDatabaseColumn column, String serverUniqueId, String nasUid, String nasUserUid, String fromPath, String fileName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            if (nasUid == null && nasUserUid == null) {
                cursor = db.query(column.getTableName(), null, null, null, null, null, null);
            } else {
                cursor = db.query(column.getTableName(), null,
                        column.getCOLUMNNAME_SERVER_UNIQUEID() + "=? and " + column.getCOLUMNNAME_NASUID() + "=? and "
                                + column.getCOLUMNNAME_NAS_USER_ID() + "=? and " + column.getCOLUMNNAME_FROM_PATH() + "=? and "
                                + column.getCOLUMNNAME_FILE_NAME() + "=?",
                        new String[]{String.valueOf(serverUniqueId), String.valueOf(nasUid), String.valueOf(nasUserUid),
                                String.valueOf(fromPath), String.valueOf(fileName)},
                        null, null, null);
            }
            result = cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) cursor.close();
            close();
        }
        return result;
    }

    /**
     * Deletes every row of the server. Returns false if the delete fails.
     */
    public boolean baseDeleteByServerUnqiueId(QCL_QsyncBaseDatabaseColumn column, String serverUniqueId) {
        boolean result = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(column.getTableName(), column.getCOLUMNNAME_SERVER_UNIQUEID() + "=?", new String[]{String.valueOf(serverUniqueId)});
            result = true;
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            close();
        }
        return result;
    }

    /**
     * Rewrites the insert and complete times that older versions stored as "yyyy-MM-dd HH:mm:ss"
     * (or "yyyy/MM/dd HH:mm:ss") text into epoch milliseconds, the form written now. Values already
     * in milliseconds, empty values and text of another form are left alone. Returns false if the
     * table cannot be read or written.
     */
    public boolean transferDataTimeToTimestamp(String tableName) {
        final String[] timeColumns = new String[]{"insert_time", "complete_time"};
        SimpleDateFormat[] formats = new SimpleDateFormat[]{
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US)};
        for (SimpleDateFormat format : formats) {
            format.setLenient(false);
        }

        boolean result = false;
        Cursor cursor = null;
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();
                cursor = db.query(tableName, null, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex("_id");
                    do {
                        ContentValues values = new ContentValues();
                        for (String columnName : timeColumns) {
                            int index = cursor.getColumnIndex(columnName);
                            if (index < 0 || cursor.isNull(index)) continue;
                            String time = cursor.getString(index);
                            if (time.isEmpty() || time.matches("\\d+")) continue;
                            for (SimpleDateFormat format : formats) {
                                try {
                                    values.put(columnName, String.valueOf(format.parse(time).getTime()));
                                    break;
                                } catch (Exception e) {
                                    // try the next form
                                }
                            }
                        }
                        if (values.size() > 0) {
                            db.update(tableName, values, "_id=?", new String[]{String.valueOf(cursor.getLong(idIndex))});
                        }
                    } while (cursor.moveToNext());
                }
                db.setTransactionSuccessful();
                result = true;
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                if (cursor != null) cursor.close();
                if (db != null && db.inTransaction()) db.endTransaction();
                close();
            }
        }
        return result;
    }
}
