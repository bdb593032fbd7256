package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

/**
 * Settings kept per server (one row per server unique id), such as the local conflict policy of
 * folder sync. Every call closes the database before returning.
 */
public class QCL_ServerProfileListDatabaseManager extends QCL_SQLiteDatabaseManager {

    public static final String TABLENAME_SERVER_PROFILE_LIST = "ServerProfileListTable";
    public static final String COLUMNNAME_SERVER_UNIQUEID = "server_unique_id";
    public static final String COLUMNNAME_CONFLICT_POLICY = "conflict_policy";

    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_SERVER_PROFILE_LIST + " ("
            + "_id INTEGER primary key autoincrement, "
            + COLUMNNAME_SERVER_UNIQUEID + " text not null unique, "
            + COLUMNNAME_CONFLICT_POLICY + " INTEGER"
            + ");";

    public QCL_ServerProfileListDatabaseManager(Context context) {
        super(context, getDefaultDatabaseName(context), null, getDefaultDatabaseVersion(context));
    }

    /**
     * The value of one column of the server's row, or null when the server has no row, the value
     * is null or the query fails.
     */
    public ContentValues query(String serverUniqueId, String columnName) {
        ContentValues result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLENAME_SERVER_PROFILE_LIST, new String[]{columnName},
                    COLUMNNAME_SERVER_UNIQUEID + "=?", new String[]{serverUniqueId}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                result = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, result);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) cursor.close();
            close();
        }
        return result;
    }

    /**
     * Changes the server's row; nothing happens when the server has no row yet.
     */
    public void update(ContentValues values, String serverUniqueId) {
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock) {
            try {
                db.update(TABLENAME_SERVER_PROFILE_LIST, values, COLUMNNAME_SERVER_UNIQUEID + "=?", new String[]{serverUniqueId});
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                close();
            }
        }
    }

    /**
     * Changes the server's row, or adds it when there is none.
     */
    public void insertOrUpdate(ContentValues values, String serverUniqueId) {
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock) {
            try {
                int rows = db.update(TABLENAME_SERVER_PROFILE_LIST, values, COLUMNNAME_SERVER_UNIQUEID + "=?", new String[]{serverUniqueId});
                if (rows == 0) {
                    ContentValues insertValues = new ContentValues(values);
                    insertValues.put(COLUMNNAME_SERVER_UNIQUEID, serverUniqueId);
                    db.insert(TABLENAME_SERVER_PROFILE_LIST, null, insertValues);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                close();
            }
        }
    }
}
